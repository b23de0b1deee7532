package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabConditionUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabConditionUtils.class);
	
	private static final String schemaLocation = "https://conditions.example/schema/facility.xsd";
	
	private static final String UTF8 = "UTF-8";
	
	private static final String CONDITION_LOADER_INSERT = "conditions-loader insert -file ";
	private static final String CONDITION_LOADER_UPDATE = "conditions-loader update -file ";
	private static final String CONDITION_LOADER_EXTRACT = "conditions-loader get -facilities ";
	
	private static final String GENERATE_CONDITION_SCRIPT = "/common/usr/fesa/tools/scripts/generateConditionHeader.sh";
	
	private static final String CONDITION_LOADER_CHECK = "conditions-loader list";
	
	private static final String CONDITION_FACILITYID_REGEX = "[a-zA-Z]\\w*\\s[0-9]+";
	
	// template for condition xml 
	 private static final String CONDITION_TEMPLATE = 
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"	<facilityConditions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"https://conditions.example/schema/facility.xsd\">\n" +
"	  <facilityName>{className}</facilityName>\n" +
"	  <facilitySymbol>{className}</facilitySymbol>\n" +
"	  <facilityId>TODO</facilityId>\n" +
"	  <severities>\n" +
"	    <severity level=\"SUCCESS\">\n" +
"	      <condition name=\"OK\">\n" +
"	      	<text>\n" +
"	      		<de>Normal successful completion</de>\n" +
"	      		<en>Normal successful completion</en>\n" +
"	      	</text>\n" +
"	      	<description>\n" +
"	      		<de>none</de>\n" +
"	      		<en>none</en>\n" +
"	      	</description>\n" +
"	      </condition>\n" +
"	    </severity>\n" +
"	    <severity level=\"ERROR\">\n" +
"	      <condition name=\"UNKNOWN_ERROR\">\n" +
"	      	<text>\n" +
"	      		<de>Fehler unbekannt</de>\n" +
"	      		<en>Error unknown</en>\n" +
"	      	</text>\n" +
"	      	<description>\n" +
"	      		<de>Unbekannter Fehler</de>\n" +
"	      		<en>Unknown error</en>\n" +
"	      	</description>\n" +
"	      </condition>\n" +
"	      <condition name=\"OUT_OF_RANGE\">\n" +
"	      	<text>\n" +
"	      		<de>Ausserhalb des Bereichs</de>\n" +
"	      		<en>Out of range</en>\n" +
"	      	</text>\n" +
"	      	<description>\n" +
"	      		<de>none</de>\n" +
"	      		<en>none</en>\n" +
"	      	</description>\n" +
"	      </condition>\n" +
"	      <condition name=\"ILLEGAL_OPERATION\">\n" +
"	      	<text>\n" +
"	      		<de>Nicht zulaessige Operation</de>\n" +
"	      		<en>Illegal operation</en>\n" +
"	      	</text>\n" +
"	      	<description>\n" +
"	      		<de>none</de>\n" +
"	      		<en>none</en>\n" +
"	      	</description>\n" +
"      </condition>\n" +
"    </severity>\n" +
"	   <!--<severity level=\"WARNING\">\n" +
"    </severity>-->\n" +
"	   <!--<severity level=\"INFORMATION\">\n" +
"    </severity>-->\n" +
"	   <!--<severity level=\"FATAL\">\n" +
"    </severity>-->\n" +
"  </severities>\n" +
"</facilityConditions>\n" +
"";
	 
	 
	/**
	 * Generates condition.xml file in the form of an empty template
	 * located in the project path.
	 * If conditions for the class already exist in the database,
	 * they are downloaded instead of generating the file locally.
	 * 
	 * @param fesaClass active selected fesaClass
	 * @return false if the file already exists in the workspace or cannot be written, true otherwise
	 */
	public static boolean generateConditionXML(FesaDocument fesaClass){
		
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + LabConstants.SRC_FOLDER +
					File.separator + className + LabConstants.XML_EXTENSION;
			
		}catch(FesaException e){
			LOGGER.error(e.getMessage());
		}
		
		// If reading the class failed, fileName is still empty, and a File for "" does not exist,
		// so the method falls through to the database check with a null class name.
		File f = new File(fileName);
		if(!f.exists()){
			// An existing database entry takes precedence over the local template, so a class
			// whose conditions are already stored is never recreated from the empty template.
			if(!checkConditionsForClassInDatabase(fesaClass)){
			
				PrintWriter writer = null;
				try{
					writer = new PrintWriter(fileName, UTF8);
				}catch(FileNotFoundException | UnsupportedEncodingException e){
					LOGGER.error(e.getMessage());
				}
				
				
				if(writer != null){
					String templ = CONDITION_TEMPLATE;
					// The replacement is a regex replacement string, so a class name holding '$'
					// or '\' would be read as a group reference or escape; plain identifiers are
					// inserted as is.
					templ = templ.replaceAll("\\{className\\}", className);
					writer.print(templ);
					
					writer.close();
				
					LOGGER.info("Condition base {} created.", fileName);
					result = true;
				}
			}
			else{
				LOGGER.info("Downloading existing conditions for {} from database.", fesaClass);
				// The outcome of the download is ignored; true is returned whether or not the file
				// was fetched.
				extractConditionXMLfromDatabase(fesaClass);
				result = true;
			}
		}
		else{
			LOGGER.info("File {} already exists in workspace.", fileName);
			// An existing workspace file is never overwritten; false tells the caller nothing was
			// generated.
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Runs command
	 * conditions-loader insert -file <fileName>.xml
	 * 
	 * @param fesaClass accesses class name in order to find fileName.xml
	 * @return true if successful
	 */
	public static boolean insertConditionXMLintoDatabase(FesaDocument fesaClass){
		
		// Inserts the workspace file src/<className>.xml as a new facility;
		// updateConditionXMLinDatabase sends the same file for an existing one.
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + LabConstants.SRC_FOLDER + 
					File.separator + className + LabConstants.XML_EXTENSION;
			
			String cmd = CONDITION_LOADER_INSERT + fileName;
			
			Process dsc = Runtime.getRuntime().exec(cmd);
			
			// Both streams are drained in parallel because an undrained pipe can fill and block
			// the child, and then waitFor would never return.
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			
			output.start();
			errors.start();
	
			// The result is set before waiting so that only a non-zero exit or an exception turns
			// it false.
			result = true;
			
			dsc.waitFor();
			
			if(dsc.exitValue()!= 0){
				LOGGER.error("Error inserting condition file {} into database.", fileName);
				result = false;
			}
			 
		}catch(FesaException | InterruptedException | IOException e){
			LOGGER.error(e.getMessage());
			result = false;
			
			// Every exception is already logged above, so IOExceptions are logged twice here.
			if(e instanceof IOException){
				LOGGER.error(e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Runs command
	 * conditions-loader update -file <fileName>.xml
	 * 
	 * @param fesaClass accesses class name in order to find fileName.xml
	 * @return true if successful
	 */
	public static boolean updateConditionXMLinDatabase(FesaDocument fesaClass){
		
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + LabConstants.SRC_FOLDER + 
					File.separator + className + LabConstants.XML_EXTENSION;
			
			String cmd = CONDITION_LOADER_UPDATE + fileName;
			
			Process dsc = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			
			output.start();
			errors.start();
	
			result = true;
			
			dsc.waitFor();
			
			if(dsc.exitValue()!= 0){
				LOGGER.error("Error updating condition file {} in database.", fileName);
				result = false;
			}
			 
		}catch(FesaException | InterruptedException | IOException e){
			LOGGER.error(e.getMessage());
			result = false;
			
			if(e instanceof IOException){
				LOGGER.error(e.getMessage());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Runs command 
	 * conditions-loader get -facilities <className> -path <path>
	 * where <className> is dynamically gathered from fesaClass
	 * and <path> is the path to the source path of the project
	 * where the FESA class is part of.
	 * 
	 * Results in the download of conditionFile if successful
	 * accessible from <path>.
	 * 
	 * @param fesaClass to access className and projectPath path for conditionFile
	 * @return true if successfully extracted from database
	 */
	public static boolean extractConditionXMLfromDatabase(FesaDocument fesaClass){
		
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		String filePath = "";
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			filePath = fesaClass.getProjectPath() + File.separator + LabConstants.SRC_FOLDER;
			fileName = filePath + File.separator + className + LabConstants.XML_EXTENSION;
			
			// exec splits this string on whitespace, so a project path with spaces breaks the
			// -path argument; the same holds for the -file and -o arguments in the other commands.
			String cmd = CONDITION_LOADER_EXTRACT + className + " -path " + filePath;
			
			Process dsc = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			
			output.start();
			errors.start();
			
			result = true;
			
			dsc.waitFor();
			
			if(dsc.exitValue()!= 0){
				LOGGER.error("Error extracting condition file {} from database.", fileName);
				result = false;
			}
			 
		}catch(FesaException | InterruptedException | IOException e){
			LOGGER.error(e.getMessage());
			result = false;
			
			if(e instanceof IOException){
				LOGGER.error(e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Runs script to create the condition header file in
	 * <projectPath>/src/<className>/Common
	 * 
	 * @param fesaClass to access className and projectPath
	 * @return true if successful
	 */
	public static boolean generateConditionHeader(FesaDocument fesaClass){
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		String filePath = "";
		String commonPath = "";
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			filePath = fesaClass.getProjectPath() + 
					File.separator + LabConstants.SRC_FOLDER + File.separator;
			commonPath = fesaClass.getProjectPath() + 
					File.separator + LabConstants.SRC_FOLDER + File.separator +
					className+ File.separator + LabConstants.COMMON_FOLDER + File.separator;
			fileName = filePath + className + LabConstants.XML_EXTENSION;
			
			// The script writes into src/<className>/Common, next to the class sources, not into
			// src itself.
			String cmd = GENERATE_CONDITION_SCRIPT + " -o " + commonPath + " " + className ;
		
			LOGGER.info("Trying to generate C++ header files with command \"{}\"",cmd);
			Process dsc = Runtime.getRuntime().exec(cmd);
			
			ParallelStream output = new ParallelStream(dsc.getInputStream());
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			
			output.start();
			errors.start();
			
			result = true;
			
			dsc.waitFor();
			
			if(dsc.exitValue()!= 0){
				LOGGER.error("Error generating condition header file {} from database.", fileName);
				result = false;
			}
			
			//find out if header was generated and is accessible in <path>/Common
			File hFile = new File(commonPath + className.toLowerCase() + LabConstants.H_EXTENSION);
			if(hFile.exists()){
				LOGGER.info("Condition header file {} was generated in {}.",hFile.getName(),commonPath);
			}
			
		}catch(FesaException | InterruptedException | IOException e){
			LOGGER.error(e.getMessage());
			result = false;
			
			if(e instanceof IOException){
				LOGGER.error(e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Tests, whether condition_xml file has been generated 
	 * in the project under src path.
	 * 
	 * @param fesaClass to access className and path
	 * @return true if the file exists in the project
	 */
	public static boolean checkConditionXML(FesaDocument fesaClass){
		
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
	
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			fileName = fesaClass.getProjectPath() + File.separator + LabConstants.SRC_FOLDER +
					File.separator + className + LabConstants.XML_EXTENSION;
		}catch(FesaException e){
			LOGGER.error(e.getMessage());
		}
		
		LOGGER.info("Checking whether condition xml file exists in {}/src.",className);
		// An empty fileName after a read failure gives a File that does not exist, so a failed
		// read reports false.
		File f = new File(fileName);
		return f.exists();
	}
	
	/**
	 * Tests, whether condition_header file has been generated in the
	 * pre-defined path.
	 * 
	 * @param fesaClass to access className and path
	 * @return true if the file exists in the project path
	 */
	public static boolean checkConditionHeader(FesaDocument fesaClass){
		
		FesaEntity entity = null;
		DesignClass fClass = null;
		String fileName = "";
		String className = null;
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			// The expected header is src/<className>/Common/<className>msg.h with the class name
			// in its original case.
			fileName = fesaClass.getProjectPath() + 
					File.separator + LabConstants.SRC_FOLDER + File.separator +
					className + File.separator + LabConstants.COMMON_FOLDER + File.separator +
					className + LabConstants.MSGH_EXTENSION;
		}catch(FesaException e){
			LOGGER.error(e.getMessage());
		}
		
		LOGGER.info("Checking whether condition header exists in src/{}/Common.",className);
		File f =new File(fileName);
		
		return f.exists();
	}
	
	/**
	 * Checks, whether there exist condition definitions in the database
	 * for the given fesa class.
	 * 
	 * @param fesaClass to access className
	 * @return true if there exist conditions for fesaClass in database
	 */
	public static boolean checkConditionsForClassInDatabase(FesaDocument fesaClass){
		
		boolean result = false;
		FesaEntity entity = null;
		DesignClass fClass = null;
		String className = null;
		
		try{
			entity = fesaClass.read();
			fClass = (DesignClass) entity;
			className = fClass.getName();
			
			LOGGER.info("Checking whether conditions exist in database for {}.",className);
			
			Process dsc = Runtime.getRuntime().exec(CONDITION_LOADER_CHECK);
			
			ParallelStream errors = new ParallelStream(dsc.getErrorStream());
			
			errors.start();
			

			// Stdout is read to the end before waitFor, so the child never blocks on a full pipe;
			// stderr is drained by its own ParallelStream for the same reason.
			try{
				
				String line = "";
				BufferedReader input = new BufferedReader(new InputStreamReader(dsc.getInputStream()));
				while((line=input.readLine()) != null){
				    // Only lines of the form name (a letter, then letters, digits or underscores),
				    // one whitespace, digits count, such as "My_Class2 42"; the first token must
				    // equal the class name exactly, case included. Lines with extra columns or
				    // leading spaces never match.
				    if(Pattern.matches(CONDITION_FACILITYID_REGEX, line)){
				    	String[] splitted = line.split("\\s");
				    	if(splitted != null && splitted.length == 2){
				    		if(splitted[0].equals(className))
				    			result = true;
				    	}
				    }
				}
				input.close();
			}catch(Exception e){
				LOGGER.error(e.getMessage());
			}
		
			dsc.waitFor();
			
			// A non-zero exit overrides any match found above, so a partial listing from a failing
			// loader never reports existing conditions.
			if(dsc.exitValue()!= 0){
				LOGGER.error("Error finding conditions for {} in database.", className);
				result = false;
			}
			 
		}catch(FesaException | InterruptedException | IOException e){
			LOGGER.error(e.getMessage());
			result = false;
			
			if(e instanceof IOException){
				LOGGER.error(e.getMessage());
			}
		}
		
		
		return result;
	}
	
	
}
