/*
 * Converts every spreadsheet in a folder into JSON files, one file per data row of each workbook's
 * first sheet. main lists the folder given as the first argument and passes each matching file to
 * treatFile. treatFile takes the first row as the column keys and writes each later row as a JSON
 * object, named after that row's second cell. An exception in one workbook is printed and ends
 * only that workbook, so main goes on to the next file.
 */
package fr.mellanix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class Transform {
	
   public static void main( String[] args ) {		
		
	if( args.length > 0 ) {

		System.out.println( "Start processing files from : " + args[0]);
		String pathToFiles = args[0];
		File[] files = new File(pathToFiles).listFiles();
		for (File file : files) {
			// The match is anywhere in the name, so "a.xlsx.bak" is also processed.
			if (file.getName().contains("xlsx")) {
				// Strips only the last extension, e.g. "data.v2.xlsx" gives "data.v2".
				String fileNameWithOutExt = file.getName().replaceFirst("[.][^.]+$", "");
				System.out.println( " processing file: " + fileNameWithOutExt);
				treatFile(pathToFiles, file.getPath(), fileNameWithOutExt);
			}
		}
		System.out.println( "END processing files. Check  : " + args[0]);
	
	}
	
  }

  private static void treatFile(String resultFolder, String filePath, String fileName)  {
	  try ( FileInputStream inp = new FileInputStream(filePath) ) {
		  Workbook workbook = WorkbookFactory.create(inp);
		  Sheet sheet = workbook.getSheetAt(0); //on regarde seulement la premiere feuille
		  
		   JSONArray header = new JSONArray();
		   JSONObject json = new JSONObject();
		   
		    // Counts rows as the iterator returns them; blank rows are skipped by rowIterator, so
		    // row 1 is the first row present, not necessarily sheet row 0.
		    int rowCount = 0;
			int columnIndex = 0;
			for (Iterator<Row> rowsIT = sheet.rowIterator(); rowsIT.hasNext();) {
				rowCount++;
				Row row = rowsIT.next();
				
				json = new JSONObject();
				JSONArray cells = new JSONArray();
				
				//on parcours toutes les cellules de la ligne
				for (Iterator<Cell> cellsIT = row.cellIterator(); cellsIT.hasNext();) {
					
					Cell cell = cellsIT.next();
					// Cells are stored at their column index, so a gap (columns 0 and 3 filled)
					// leaves null entries at 1 and 2 and keys stay aligned with the header.
					columnIndex = cell.getColumnIndex();
					//on recupere la valeur de la cellule et on l'ajoute
					if( cell.getCellType() == Cell.CELL_TYPE_STRING ) {
						cells.put( columnIndex, cell.getStringCellValue().trim() );
					} else if ( cell.getCellType() == Cell.CELL_TYPE_NUMERIC ) {
						// numberToString drops a zero fraction, e.g. 3.0 becomes "3".
						cells.put( columnIndex, JSONObject.numberToString( cell.getNumericCellValue() ) );
					}
					
					//on ajoute la colonne seulement s'il y a eu un header (rowCount > 1)
					if( rowCount > 1 ) {
					
						// header.getString throws when the header has no string at this column,
						// which ends the whole workbook through the outer catch.
						if(cell.getCellType() == Cell.CELL_TYPE_STRING ) {
						
							if( cell.getStringCellValue().contains("[") ) {
								
								//on supprime les crochets
								String toSplit = cell.getStringCellValue();
								// Drops the first and last characters, e.g. "[1, 2.5]" becomes "1,
								// 2.5"; parseDouble tolerates the space in " 2.5".
								toSplit = toSplit.substring(1, toSplit.length()-1);
							
								//on recupere chaque chiffre
								String[] numberStrings = toSplit.split(",");
								Double[] nums = new Double[numberStrings.length];
								for( int index = 0; index < nums.length; index++ ) {
									nums[index] = Double.parseDouble(numberStrings[index]);
								}
								
								json.put( header.getString(columnIndex), nums );
					
							} else {
								json.put( header.getString(columnIndex), cell.getStringCellValue() );
							}
						
						} else if( cell.getCellType() == Cell.CELL_TYPE_NUMERIC && !HSSFDateUtil.isCellDateFormatted(cell) ) { 
							
							double value = cell.getNumericCellValue();
							 // Whole numbers are written without a fraction: 4.0 gives "4", 4.5
							 // gives "4.5".
							 if (value == (long) value){
								 json.put( header.getString(columnIndex), 
										 String.format("%d", (long) value) );
							 }
							 else {
								 json.put( header.getString(columnIndex), 
										 String.format("%s", value) );
							 }
							
						} else if ( ( cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType() ) == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(cell) ) { 
							
							 // Converts the Excel day-serial value into a java.util.Date.
							 Date date = HSSFDateUtil.getJavaDate( cell.getNumericCellValue() );
							 json.put( header.getString(columnIndex), date );
							 
						}	
						 
					}	
							
				}
				
				/* FIN PARCOURS DES CELLULES D'UNE LIGNE */
				
				if( rowCount == 1 ) {
					// The first row's values become the keys for every later row, matched by
					// column.
					header = cells;
				} else {
					//insertion du fichier json
					File fo = new File( resultFolder + File.separator + cells.getString(1) + ".json");
					// Resolves both paths canonically so a second-cell value such as "../x" cannot
					// write outside the result folder.
					File baseFolder = new File( resultFolder ).getCanonicalFile();
					if( !fo.getCanonicalFile().toPath().startsWith( baseFolder.toPath() ) ) {
						System.out.println( " skipping row " + rowCount + ": output file outside of " + resultFolder );
						continue;
					}
					FileOutputStream fos = new FileOutputStream(fo);
					fos.write(json.toString().getBytes("UTF-8"));
					fos.close();
					fos.flush();
				}
			    
			}
		  
	} catch( Exception e ) {
		// Catches failures for this workbook only, leaving main's loop running.
		System.out.println("exception occurred ==>" + e );
	}	
	  
  }
}
