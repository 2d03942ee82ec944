/*
 * Validates an uploaded SDS configuration ZIP, extracts it under the "sds" folder of the
 * ClientConfigFolder system property, and checks the folder layout against known category names.
 * It then loads the resolved root through a FileBeanStore and the inherited importWithConfigRules,
 * and turns the committer's rule-violation text into the result. An empty result counts as success
 * and decides whether plain files in the config folder are moved into the SDS root or deleted. The
 * fields sdsConfigRoot, importingConfig, dirNameAfterExtractingConfigFile and unzipFailed carry
 * state between steps, so validate must run before the public helpers that read sdsConfigRoot. A
 * static command-line path instead commits or releases a unit of work and returns numeric exit
 * codes.
 */
package com.evvalio.affinaconfig.sds;

import com.evvalio.affinaconfig.standardinfrastructure.BaseImport;
import com.evvalio.affinaconfig.standardinfrastructure.SystemParameterImportCommitter;
import com.evvalio.standardinfrastructure.appconfig.AppConfig;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.FileBeanStore;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngineHelper;
import com.evvalio.standardinfrastructure.systemlogging.Message;
import com.evvalio.standardinfrastructure.utilities.InvalidConfigFileException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class SDSImport extends BaseImport  {

    private static final  Logger log = Logger.getLogger(SDSImport.class);
	/**
	 * Buffer size of the BufferedOutputStream wrapped around each extracted file; copyInputStream
	 * reads with its own 1024-byte array.
	 */
	static final int BUFFER = 2048;

	/**
	 * Set by validate to ClientConfigFolder + "/sds"; the public helpers that build a File from it
	 * depend on validate having run first.
	 */
	String sdsConfigRoot = null;
	/**
	 * True only on the import path; when false, validate throws if
	 * renameZipFileAndDeleteTheDirectory reports that nothing was moved or deleted.
	 */
	boolean importingConfig = false;
	/**
	 * At least one of these names must appear, ignoring case, as a directory three levels above
	 * the first file found by checkForValidConfigurationFile.
	 */
	String[] possibleCategories = {"Area","BatchBureau","Configuration","OnlineCardDestination",
			"Scope","EncryptedKey","SecurityDataSet","SecurityDataSetTemplate","DirectBureau","DataSet"};
	/**
	 * Name of the first directory found in the SDS root after extraction; it is reused for cleanup
	 * under WAS_HOME and is not reset between calls.
	 */
	String dirNameAfterExtractingConfigFile = null ;
	private boolean unzipFailed = false;
	
	public SDSImport(UnitOfWork uow, RuleEngine ruleEngine) {
		super(uow, ruleEngine);
	}

	/**
	 * Validate-only mode: with importingConfig false, a valid upload that ends up neither moved
	 * nor deleted (for example a duplicate name) makes validate throw.
	 */
	public String validateWithConfigRules(File configFile)throws InvalidConfigFileException{
		String result = null;
		
		importingConfig = false;
		result =  validate(configFile);
		return result;
	}
	/**
	 * Import mode: the uploaded file's path is deleted only when the result is empty, that is when
	 * no rule violations were reported.
	 */
	public String validateAndImportWithConfigRules(File configFile)throws InvalidConfigFileException{
		String result = null;
		importingConfig = true; 
		result =  validate(configFile);
		if(result.length() == 0){
			configFile.delete();
		}
		return result;
	}

	/*
	 * This method checks for validity of the configuration file by checking the 
	 * number of directories in one path.
	 */ 
	
	public String checkForValidConfigurationFile(String directory ){
		// The directory argument is only logged; the walk always starts at sdsConfigRoot.
		log.trace("checkForValidConfigurationFile()"+directory);
		int i =0; 
		int j = 0;
		boolean pmaConfiguration = true;
		boolean validConfiguration = false;
		File baseDirectory = new File(sdsConfigRoot);
		File temp[] = baseDirectory.listFiles();
		// An empty or unreadable SDS root is rejected at once.
		if(temp == null || temp.length == 0)
			return "InvalidConfiguration";
		int noOfFilesInBaseDirectory = temp.length;

		log.trace(" temp[0] = "+temp[0]);
		// i ends at the index of the first subdirectory in listFiles order and is then reused as a
		// depth counter.
		for(;i<temp.length;i++){
			if(temp[i].isDirectory())
				break;
		}
		if( i<temp.length && temp[i].isDirectory()){

			dirNameAfterExtractingConfigFile = temp[i].getName();
			temp = temp[i].listFiles();
			// j stops at the first subdirectory inside the extracted top folder.
			for(j = 0; temp != null && j < temp.length && !temp[j].isDirectory(); j++);
			if(temp == null || j == temp.length)
				return "InvalidConfiguration";
			// Depth counts one extra level only when that subdirectory is the first entry listed.
			if(j == 0)
				i++;
			temp = temp[j].listFiles();
			// Descends through first entries while they are directories, adding one to i per
			// level. Example: sds/pkg/root/Area/x/file.xml gives i=0 at pkg, 1 at root, then 2 and
			// 3 while entering Area and x.
			for( ;temp != null && temp.length > 0 && temp[0].isDirectory(); i++){
				temp = temp[0].listFiles();
			}
		}
		if(temp == null || temp.length == 0)
			return "InvalidConfiguration";
		// Lists the folder three levels above the leaf file (root in the example) and looks for a
		// category folder such as Area.
		if(temp[0].getParentFile() != null && temp[0].getParentFile().getParentFile() != null && temp[0].getParentFile().getParentFile().getParentFile() != null ){
			File directoryNames[] = temp[0].getParentFile().getParentFile().getParentFile().listFiles();
			for(int categoryCount = 0 ;  categoryCount < possibleCategories.length ; categoryCount++)
			{
				for(int directoryCount = 0; directoryCount<directoryNames.length ; directoryCount++){
					if(directoryNames[directoryCount].isDirectory() && directoryNames[directoryCount].getName().equalsIgnoreCase(possibleCategories[categoryCount]))
					{
						validConfiguration = true;
						// Only the inner loop stops; once set, validConfiguration stays true for
						// the remaining categories.
						break;   // breaks the inner for loop
					}
				}
			}    
		}
		log.trace("Exit checkForValidConfigurationFile()");
		// Accepts only when a category matched, depth reached at least 2 and the leaf is an .xml
		// file; the example returns the absolute path of pkg, four parents above file.xml.
		if(validConfiguration == true && i >= 2 && temp[0].getAbsolutePath().endsWith(".xml") && temp[0].getParentFile() != null && temp[0].getParentFile().getParentFile() != null &&  temp[0].getParentFile().getParentFile().getParentFile() != null && temp[0].getParentFile().getParentFile().getParentFile().getParentFile() != null){
			return temp[0].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath(); 
		}

		log.trace("validConfiguration "+validConfiguration);
		return  "InvalidConfiguration";

	}

	                                               
	private String validate(File configFile)throws InvalidConfigFileException{
		String result = null;
		String unzipPath = "";
		SystemParameterImportCommitter committer = new SystemParameterImportCommitter();
		unzipPath = configFile.getAbsolutePath();
		Message.trace("before Unzip Path "+unzipPath);
		unzipPath = unzipPath.replace('\\', '/');
		Message.trace("Unzip Path "+unzipPath);
		// The same property names the folder whose plain files renameZipFileAndDeleteTheDirectory
		// later moves or deletes.
		String directory = System.getProperty("ClientConfigFolder");
		sdsConfigRoot = directory+"/sds";
				
		
		// Only the name's extension is checked, as exactly ".zip" or ".ZIP"; each rejection cleans
		// up before throwing.
		if(!(unzipPath.endsWith(".zip") || unzipPath.endsWith(".ZIP"))){
			result = "Not a ZIP file";
			renameZipFileAndDeleteTheDirectory(directory,result);
			throw new InvalidConfigFileException("The File Uploaded is not a Zip File.");
		}

		// unzip reports failure through unzipFailed instead of throwing, so the flag must be read
		// right after the call.
		unzip(unzipPath,sdsConfigRoot);
		if(unzipFailed)
		{
			result = "InvalidConfiguration";
			renameZipFileAndDeleteTheDirectory(directory,result);
			throw new InvalidConfigFileException("Invalid SDS Configuration File.");
		}
		// Any return other than the sentinel strings is the configuration root path.
		result = checkForValidConfigurationFile(directory);
		if(result.equals("InvalidConfiguration"))
		{	
			renameZipFileAndDeleteTheDirectory(directory,result);
			throw new InvalidConfigFileException("Invalid SDS Configuration File.");
		}
		else if(result.equals("PMAConfiguration"))
		{	
			renameZipFileAndDeleteTheDirectory(directory,result);
			throw new InvalidConfigFileException("PMA file given to SDS database.");
		}

		result = result.replace('\\', '/');
		FileBeanStore fbs = new FileBeanStore(result);
		// The rule engine runs through the inherited importer; the committer turns the violations
		// into a string that is empty on success.
		Vector ruleViolations = importWithConfigRules(fbs,committer);
		result = committer.giveRuleViolations(ruleViolations);
		// Cleanup runs on success as well, so the extracted tree never remains after validate
		// returns.
		boolean sucessful = renameZipFileAndDeleteTheDirectory(directory,result);
		if(!sucessful && importingConfig == false)          // If the Configuration is already validated 
		{
			throw new InvalidConfigFileException(" File already validated , Please give file with different name.");
		}
		return result;
	}

	public void unzip(String inZipFile, String outputFile){

		// Reset so a failure from an earlier call does not leak into this one.
		unzipFailed = false;
		try{
			File f = new File(inZipFile);
			ZipFile zipFile = new ZipFile(f); 
			Enumeration entries = zipFile.entries();
			while(entries.hasMoreElements()){

				ZipEntry entry =(ZipEntry)entries.nextElement();
				if(entry.isDirectory()) {
					System.err.println("Extracting directory: "+entry.getName());
					new File(entry.getName()).mkdir();
					continue;
				}

				// Every file entry is written below outputFile, keeping its relative path inside
				// the archive.
				String fileName = outputFile+"/"+entry.getName();
				// skip entries that would be written outside the output directory
				if(!new File(fileName).getCanonicalPath().startsWith(new File(outputFile).getCanonicalPath()+File.separator)){
					continue;
				}
				// fileName always contains "/" because one is added after outputFile, so the
				// parent directory can be cut at its last slash.
				String newDirectory = fileName.substring(0,fileName.lastIndexOf("/"));
				new File(newDirectory).mkdirs();

				FileOutputStream fos = new FileOutputStream(fileName);
				BufferedOutputStream  dest = new BufferedOutputStream(fos,BUFFER);
				// copyInputStream closes both the entry stream and the file stream.
				copyInputStream(zipFile.getInputStream(entry),dest);

			}
			zipFile.close();

		}catch(Exception ioe) {
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			unzipFailed = true;
			return;
		}
	}
	/**
	 * Copies until read returns -1 and then closes both streams, so callers must not use either
	 * stream afterwards.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException
	{ 
		byte[] buffer = new byte[1024];
		int len; 
		while((len = in.read(buffer)) >= 0) out.write(buffer, 0, len); 
		in.close();        
		out.close();
	}
	public static void main(String[] args) 
	{
		// The process exit code is the status returned by importConfig.
		System.exit(importConfig(SessionManagerNonTx.getUnitOfWork()));
	}

	public static int importConfig(String configFile)
	{
		log.trace("importConfig(String configFile) - enter");
		// set up connection via session manager
		AffinaTOPLinkSessionManager sm = (AffinaTOPLinkSessionManager) AppConfig.getBean("sessionManager_sds");
		UnitOfWork uow = sm.getUnitOfWork();
		// The argument only becomes the "workspace" system property; the file actually imported
		// comes from SystemParameterImportCommitter.getPath.
		System.setProperty("workspace", configFile); 
		log.trace("Will use the following System Properties:");
		log.trace("  validateDataGathering: "	+System.getProperty("validateDataGathering"));
		log.trace("  Workflow.InsideContainer: "+System.getProperty("Workflow.InsideContainer"));
		log.trace("  DataGathering.Logging: "	+System.getProperty("DataGathering.Logging"));
		log.trace("  DTDPath: "+System.getProperty("DTDPath"));
		log.trace("  TOPLinkDeploymentKey: "+System.getProperty("TOPLinkDeploymentKey"));
		log.trace("  OS_AUTH: " +System.getProperty("OS_AUTH"));
		log.trace("  workspace: "		+System.getProperty("workspace"));
		log.trace("  status: "	+System.getProperty("status"));
		log.trace("  ImportCommit: "		+System.getProperty("ImportCommit"));
		log.trace("  enableEmergencyEdit: "		+System.getProperty("enableEmergencyEdit"));
		log.trace("  EncodingType: "		+System.getProperty("EncodingType"));
		log.trace("importConfig(String configFile) - exit");
		int retVal = 0;
		try
		{
			retVal = importConfig(uow);
		}		
		finally
		{
			// The session manager is released even if the import throws.
			sm.release();
		}		
		return retVal;
	}

	/**
	 * Returns 0 after a commit, 1 with no path, 2 when the file is missing and 4 when rule
	 * violations cause a rollback.
	 */
	private static int importConfig(UnitOfWork uow)
	{

		// rules and config type registries must be set up first
		log.trace("setting up rule engine");
		RuleEngine ruleEngine = new RuleEngine();

		// The type registry and rules are set up before the importer is created, as importing
		// relies on both.
		SDSConfigTypeRegistryHelper.setUpRegistry(uow, ConfigTypeRegistry.getInstance());

		//add rules to engine
		RuleEngineHelper.addRules(ruleEngine);

		log.trace("creating importer");
		SDSImport imp = new SDSImport(uow, ruleEngine);
		SystemParameterImportCommitter committer = new SystemParameterImportCommitter();
		if (committer.getPath()==null)
		{
			log.error("config file path not specified by calling code");
			return 1;
		}
		if (committer.getPath()!=null)
		{
			File f = new File(committer.getPath());
			if (!f.exists())
			{
				log.error("file does not exist: "+committer.getPath());
				return 2;
			}
		}
		FileBeanStore fbs = new FileBeanStore(committer.getPath());
		log.trace("importing");
		Vector ruleViolations = imp.importWithConfigRules(fbs,committer);

		if (committer.shallCommit(ruleViolations))
		{
			log.trace("no rule violations, committing");

			// update configversion within uow
			AffinaTOPLinkSessionManager.updateConfigVersion(uow);
			uow.commit();
			log.trace("import complete");
			return 0;
		}else{
			log.trace("there were violations, rolling back");
			Message.error("Rule violations, nothing imported:\n" + committer.giveRuleViolations(ruleViolations));
			uow.release();
			return 4;
		}

	}
	/**
	 * Exact, case-sensitive name match against files and directories directly in the SDS root.
	 */
	public boolean fileAlreadyExist(String newConfigName){
		
		File filesInPmaRoot [] = null;
				
		filesInPmaRoot = new File(sdsConfigRoot).listFiles();
		for(int i=0;i<filesInPmaRoot.length;i++){
			if(filesInPmaRoot[i].getName().equals(newConfigName))
			return true;
		}
		return false;
		
	}
	
	
	/* 
	 * This method removes the extracted directories and, if the configuration is valid,
	 * moves the configuration file into the SDS root (otherwise it is deleted).
	 */
	public boolean renameZipFileAndDeleteTheDirectory(String directory , String result){
		boolean deleteOperation = false; 
		boolean renameOperation = false;
		boolean deleteDuplicateConfig = false;	
		File filesInRoot[] = null;
				
		// First pass deletes every directory in the SDS root, which is the extracted tree; its
		// results are discarded by the reset below.
		filesInRoot = new File(sdsConfigRoot).listFiles();
		for(int i=0;i<filesInRoot.length;i++){
			if(filesInRoot[i].isDirectory())
					deleteOperation =deleteDir(filesInRoot[i]);
		}
				

		deleteOperation = false;
		filesInRoot = new File(directory).listFiles();
		// Second pass acts on every plain file in the config folder, not just the upload: on
		// success it is moved into the SDS root, or deleted if that name already exists; on
		// failure it is deleted.
		for( int i = 0; i<filesInRoot.length; i++){
		
				if(!filesInRoot[i].isDirectory() && result.length() == 0){
					if(!fileAlreadyExist(filesInRoot[i].getName()))	
						renameOperation = filesInRoot[i].renameTo(new File(sdsConfigRoot+"/"+filesInRoot[i].getName()));
					else{
						deleteDuplicateConfig = filesInRoot[i].delete();
					}
				}	
				else if(!filesInRoot[i].isDirectory())
				{
					deleteOperation = filesInRoot[i].delete();
				}
		}
		// The folder under WAS_HOME is removed only when it holds no regular files at any depth.
		if(dirNameAfterExtractingConfigFile != null && containsOnlyDirectories(new File(System.getProperty("WAS_HOME")+"/"+dirNameAfterExtractingConfigFile))){
				Message.trace(" the directory to be deleted = "+ System.getProperty("WAS_HOME")+"/"+dirNameAfterExtractingConfigFile);
				Message.trace(" result of deletion = " +deleteDir(new File(System.getProperty("WAS_HOME")+"/"+dirNameAfterExtractingConfigFile)));
		}
		

		// Reflects only the last move or delete attempted; deleting a duplicate does not count,
		// which is what makes validate report an already validated file.
		if(renameOperation ||  deleteOperation)
			return true;
		else
			return false;
	}

	/**
	 * Depth-first delete that stops at the first failure and leaves the remaining entries; a plain
	 * file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Returns false when dir is not a readable directory and true for an empty one, recursing
	 * through every subdirectory.
	 */
	private static boolean containsOnlyDirectories(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return false;
		}
		for (int i = 0; i < children.length; i++) {
			if (!children[i].isDirectory() || !containsOnlyDirectories(children[i])) {
				return false;
			}
		}
		return true;
	}
}
