/*
 * Runs installation and filesystem steps for deploying documents, mostly by starting external
 * commands (install, chgrp, ln, unlink, chmod) with Runtime.exec, and reads deploy-unit, class and
 * instance documents to find their state and related paths. Most copy and directory helpers first
 * put a default into the shared static LabParameters.INSTALL_COMMAND when it is null, so every
 * later caller sees that default too. Each awaited command has its stdout and stderr handed to
 * ParallelStream workers started before waitFor. Failures are handled per method: some are thrown
 * as FesaException, some are only logged and answered with null, an empty string or a default
 * state.
 */
package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only isAdmin and editFECversionsTextFile are instance methods; everything else is static and
 * keeps no state of its own besides LabParameters.
 */
public class LabUtils
{
   private static final Logger LOGGER = LoggerFactory.getLogger(LabUtils.class);

   /**
    * Must be set through the setter before isAdmin is called, because isAdmin dereferences it and
    * catches only FesaException.
    */
   private CredentialProvider credentialProvider;

   public void setCredentialProvider(CredentialProvider credentialProvider)
   {
      this.credentialProvider = credentialProvider;
   }

   /**
    * Runs the install command with -p for one source and one target, and waits for it to finish.
    * Any failure is logged together with the install-group hint and then rethrown to the caller.
    */
   public static void copyFile(String from, String to) throws Exception
   {
      // Writing the default back into LabParameters means this fallback takes effect only on the
      // first call that finds it null.
      if (LabParameters.INSTALL_COMMAND == null)
      {
         LabParameters.INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
      }
      String deliverCommand = LabParameters.INSTALL_COMMAND;

      try
      {
         LOGGER.info(deliverCommand+" {} {}.", from, to);
         // Runtime.exec(String) splits the command on whitespace, so from and to must not contain
         // spaces or they turn into extra arguments.
         Process cp = Runtime.getRuntime().exec(deliverCommand + " -p " + from + " " + to);

         // Both pipes are handed to workers started before waitFor; the Process docs warn that a
         // child whose output is not drained can block.
         ParallelStream output = new ParallelStream(cp.getInputStream());
         ParallelStream errors = new ParallelStream(cp.getErrorStream());

         output.start();
         errors.start();

         cp.waitFor();

         // A non-zero exit throws an Exception with no message; the catch below logs it and
         // rethrows that same exception.
         if (cp.exitValue() != 0)
         {
            throw new Exception();
         }
      }
      catch (Exception e)
      {
         LOGGER.info("Error while trying to copy {} to {}.", from, to);
         LOGGER.info("Please make sure you are a member of Linux user group {}", LabParameters.INSTALL_GROUP);
         LOGGER.error(e.getMessage(), e.fillInStackTrace());
         throw e;
      }
   }

   /**
    * Creates the directory with "install -d" only when nothing exists at the path. The exit code
    * is not inspected, so the returned File may point to a directory that was not created.
    */
   public static File createDirectory(String path) throws IOException, InterruptedException
   {
      if (LabParameters.INSTALL_COMMAND == null)
      {
         LabParameters.INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
      }
      String deliverCommand = LabParameters.INSTALL_COMMAND;
      // Turns 664 into 775 anywhere in the command text, so a command such as "install -m 664 ..."
      // becomes "install -m 775 ... -d path".
      deliverCommand = deliverCommand.replace("664", "775");
      File d = new File(path);

      if (!d.exists())
      {
         String cmd = deliverCommand + " -d " + path;
         LOGGER.info("Create directory {}", d);
         Process dsc = Runtime.getRuntime().exec(cmd);
         ParallelStream output = new ParallelStream(dsc.getInputStream());
         ParallelStream errors = new ParallelStream(dsc.getErrorStream());

         output.start();
         errors.start();

         dsc.waitFor();
      }
      else
      {
         LOGGER.info("Directory {} already exists.", path);
      }

      return d;
   }

   /**
    * Builds the path one component at a time with File.mkdir, skipping components that already
    * exist.
    */
   public static File createDirectoryRecursively(String path)
   {
      if (path == null)
      {
         LOGGER.error("No path given.");
         return null;
      }

      // File.separator is used here as a split regex. Because tmp starts at the separator, every
      // path is built from the root: "a/b" yields /a and then /a/b, and "/a/b" yields "//a/b/",
      // which File normalizes to /a/b.
      String[] paths = path.split(File.separator);
      String tmp = File.separator;
      for (String p : paths)
      {
         tmp = tmp + p;
         File d = new File(tmp);

         if (!d.exists())
         {
            d.mkdir();
         }
         tmp = tmp + File.separator;
      }

      LOGGER.trace("Directory {} created.", path);

      return new File(tmp);
   }

   /**
    * Creates the directory through "install -d" and returns its File, or null when the command
    * fails or cannot be started.
    */
   public static File createDirectoryRecursively2(String path)
   {
      if (path == null)
      {
         LOGGER.error("No path given.");
         return null;
      }

      if (LabParameters.INSTALL_COMMAND == null)
      {
         LabParameters.INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
      }

      try
      {
         String installCmd = LabParameters.INSTALL_COMMAND + " -d ";
         // The six characters starting at the first "-m" are taken as the mode option, for example
         // "-m 664", and swapped for "-m 775" whatever mode was configured.
         int indexMode = installCmd.indexOf("-m");

         installCmd = installCmd.replace(installCmd.substring(indexMode, indexMode + 6), "-m 775");
         // Also rewrites any other "664" left in the command; the path is appended afterwards and
         // so is not affected.
         installCmd = installCmd.replace("664", "775") + path;
         LOGGER.trace(installCmd);
         Process cp = Runtime.getRuntime().exec(installCmd);
         ParallelStream output = new ParallelStream(cp.getInputStream());
         ParallelStream errors = new ParallelStream(cp.getErrorStream());

         output.start();
         errors.start();
         cp.waitFor();

         // A non-zero exit throws a FesaException without a message, which ends in the catch below
         // and makes the method return null.
         if (cp.exitValue() != 0)
         {
            throw new FesaException();
         }

         LOGGER.trace("Directory {} created.", path);
         return new File(path);

      }
      catch (IOException | InterruptedException | FesaException e)
      {
         if (e instanceof Exception)
         {
            // Only the install tool's own message about changing owner and permissions gets the
            // extra permission log line; every other message is just logged below.
            if (e.getMessage() != null && e.getMessage().contains("install: cannot change owner and permissions of"))
            {
               LOGGER.error("Cannot change permissions of directory {}.", path);
            }
         }
         LOGGER.error(e.getMessage());
      }

      // Reached only through the catch, so null always means the directory was not confirmed.
      return null;
   }

   /**
    * Copies each file into the directory and stops at the first non-zero exit; that failure and
    * any I/O error are logged, shown in a dialog and thrown.
    */
   public static void copyFiles(File[] files, File directory) throws FesaException
   {
      try
      {
         if (LabParameters.INSTALL_COMMAND == null)
         {
            LabParameters.INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
         }
         String deliverCommand = LabParameters.INSTALL_COMMAND;

         // An empty array runs no command and returns normally.
         for (File file : files)
         {
            String cmd = deliverCommand + " -p " + file.getAbsolutePath() + " " + directory.getAbsolutePath();

            LOGGER.info(cmd);
            Process cp = Runtime.getRuntime().exec(cmd);

            ParallelStream output = new ParallelStream(cp.getInputStream());
            ParallelStream errors = new ParallelStream(cp.getErrorStream());

            output.start();
            errors.start();

            cp.waitFor();

            // This FesaException is caught by the generic catch below, so the caller receives the
            // wrapping "Error while trying to copy files" exception and sees the hint dialog.
            if (cp.exitValue() != 0)
            {
               throw new FesaException();
            }
         }
      }
      catch (IllegalThreadStateException e)
      {
         LOGGER.error(e.getMessage(), e.fillInStackTrace());
         throw new FesaException("Exception during delivery");
      }
      catch (Exception e)
      {
         LOGGER.info("Error while trying to copy files to " + directory.getAbsolutePath() + ".");
         LOGGER.info("Please make sure you are a member of Linux user group 'fesa'.");
         showMessage("Please make sure you are a member of Linux user group 'fesa'.", "Hint", "Info");
         LOGGER.error(e.getMessage(), e.fillInStackTrace());
         throw new FesaException("Error while trying to copy files to " + directory.getAbsolutePath() + ".", e);
      }
   }

   /*
    * Command should be --> install -m 664 -g fesa -p srcpath destpath
    */
   public static void copyFilesRecursively(File[] files, File directory) throws FesaException
   {
      // Same flow as copyFiles, except that the target gets a trailing separator and no hint
      // dialog is shown.
      try
      {
         if (LabParameters.INSTALL_COMMAND == null)
         {
            LabParameters.INSTALL_COMMAND = LabConstants.INSTALL_COMMAND_DEFAULT;
         }
         String deliverCommand = LabParameters.INSTALL_COMMAND;

         for (File file : files)
         {
            // The trailing separator makes the target read as a directory path; for example /tmp/x
            // becomes /tmp/x/.
            String cmd = deliverCommand + " -p " + file.getAbsolutePath() + " " + directory.getAbsolutePath() + File.separator;

            LOGGER.info(cmd);
            Process cp = Runtime.getRuntime().exec(cmd);

            ParallelStream output = new ParallelStream(cp.getInputStream());
            ParallelStream errors = new ParallelStream(cp.getErrorStream());

            output.start();
            errors.start();

            cp.waitFor();
            if (cp.exitValue() != 0)
            {
               // The exit code put in this message is kept as the cause of the exception that the
               // generic catch below wraps and throws.
               throw new FesaException("Command exited with error code " + cp.exitValue());
            }
         }
      }
      catch (IllegalThreadStateException e)
      {
         LOGGER.error(e.getMessage(), e.fillInStackTrace());
         throw new FesaException("Exception during delivery");
      }
      catch (Exception e)
      {
         LOGGER.info("Error while trying to copy files to " + directory.getAbsolutePath() + ".");
         LOGGER.error(e.getMessage(), e.fillInStackTrace());
         throw new FesaException("Error while trying to copy files to " + directory.getAbsolutePath() + ".", e);
      }
   }

   /**
    * Shows a modal dialog with no parent, which blocks the calling thread until it is closed. A
    * null message shows nothing, and any state outside the five listed names is ignored.
    */
   public static void showMessage(String message, String title, String state)
   {
      if (message != null)
      {
         switch (state)
         {
         case "Plain":
            // No icon
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE);
            break;
         case "Info":
            // Info icon
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
            break;
         case "Question":
            // Question icon
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
            break;
         case "Cancel":
            // Message type 2 (warning icon)
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.CANCEL_OPTION);
            break;
         case "Error":
            // Error icon
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Runs chgrp, with -R when subfolders is true, on an existing directory. A missing or null
    * directory is thrown as a FesaException.
    */
   public static void changeGroupTo(File directory, String group, boolean subfolders) throws FesaException
   {
      // On any OS other than Linux the method does nothing, and it does not even validate the
      // directory there.
      String os = System.getProperty("os.name");
      if (os.equals("Linux"))
      {
         if ((directory == null) || (!directory.exists()))
         {
            throw new FesaException("Directory " + (directory == null ? "null" : directory.getAbsolutePath()) + " does not exist.");
         }

         try
         {
            String command;

            if (!subfolders)
            {
               command = "chgrp " + group + " " + directory.getAbsolutePath();
            }
            else
            {
               command = "chgrp -R " + group + " " + directory.getAbsolutePath();
            }

            if (!command.isEmpty())
            {
               // The process is only started: it is neither waited for nor are its streams read,
               // so the group change may still be running when this method returns.
               Runtime.getRuntime().exec(command);
            }

         }
         catch (IOException e)
         {
            throw new FesaException("changeGroupTo " + group + " " + e.getMessage());
         }
      }
   }

   /**
    * Runs "ln -s concreteFile link" only when nothing exists yet at directory/symbolicLink. A
    * non-zero exit is logged and not thrown.
    */
   public static void createSymbolicLink(String directory, String concreteFile, String symbolicLink) throws IOException, InterruptedException
   {
      File f = new File(directory + File.separator + symbolicLink);

      if (!f.exists())
      {
         // Create a symbolic link to the concrete file
         String cmd;
         // With an empty directory the link name is passed to ln as given, so it resolves against
         // the process working directory.
         if (directory.isEmpty())
         {
            cmd = "ln -s " + concreteFile + " " + symbolicLink;
         }
         else
         {
            cmd = "ln -s " + concreteFile + " " + directory + File.separator + symbolicLink;
         }
         Process dsc = Runtime.getRuntime().exec(cmd);
         ParallelStream output = new ParallelStream(dsc.getInputStream());
         ParallelStream errors = new ParallelStream(dsc.getErrorStream());

         output.start();
         errors.start();

         dsc.waitFor();
         if (dsc.exitValue() != 0)
         {
            LOGGER.error("Error creating symbolic link in {}.", directory);
         }
      }
   }

   /**
    * Runs unlink on directory/symbolicLink when File.exists reports it, and waits for the command;
    * a failure is only logged.
    */
   public static void removeSymbolicLink(String directory, String symbolicLink) throws IOException, InterruptedException
   {
      File f = new File(directory + File.separator + symbolicLink);

      if (f.exists())
      {
         // Unlink the symbolic link
         String cmd = "unlink " + f.getAbsolutePath();
         Process dsc = Runtime.getRuntime().exec(cmd);
         ParallelStream output = new ParallelStream(dsc.getInputStream());
         ParallelStream errors = new ParallelStream(dsc.getErrorStream());

         output.start();
         errors.start();

         dsc.waitFor();
         if (dsc.exitValue() != 0)
         {
            LOGGER.error("Error removing symbolic link {} in {}.", symbolicLink, directory);
         }
      }
   }

   /**
    * Passes arguments straight to chmod, so "+x" gives "chmod +x path". The method does nothing if
    * the path does not exist, and it does not wait for chmod.
    */
   public static void makeFileExecutable(String path, String arguments)
   {
      File f = new File(path);
      if (f.exists())
      {
         try
         {
            Runtime.getRuntime().exec("chmod " + arguments + " " + path);
         }
         catch (IOException e)
         {
            LOGGER.error(e.getMessage(), e);
         }
      }
   }

   /**
    * Returns false both when the provider says no and when it throws a FesaException, which is
    * only logged.
    */
   public boolean isAdmin()
   {
      boolean isAdmin = false;
      try
      {
         isAdmin = credentialProvider.isAdmin();
      }
      catch (FesaException e)
      {
         LOGGER.error(e.getMessage());
      }

      return isAdmin;
   }

   /**
    * Appends one deployment record for the deploy unit to the versions file in the front-end's
    * folder on the shared export, creating the file first if it is missing.
    */
   public void editFECversionsTextFile(FesaDocument fesaDocument, String cpu, String fec) throws FesaException
   {
      FesaEntity entity = fesaDocument.read();
      // The document must hold a DeployUnit; any other entity fails this cast with a
      // ClassCastException, which is not caught here.
      DeployUnit deployUnit = (DeployUnit) entity;
      DeployUnitHeader deployUnitHeader = deployUnit.getHeader();
      String installationFolderOnNFS = "/common/export/fesa/local" + File.separator + fec;
      try
      {
         File versionsFile = new File(installationFolderOnNFS + File.separator + LabConstants.FEC_VERSION_FILE);
         if (!versionsFile.exists())
         {
            versionsFile.createNewFile();
            // The short pause comes before the file is checked again with exists() below.
            Thread.sleep(500);
         }

         // If the parent folder does not exist, createNewFile throws an IOException; it is only
         // logged and nothing is written.
         if (versionsFile.exists())
         {
            List<DesignClassHeader> classes = deployUnit.getClasses();
            String classNames = "";
            // Each class adds "Name (major.minor.tiny), ", so classes A 1.2.3 and B 0.1.0 give "A
            // (1.2.3), B (0.1.0), " with a trailing comma.
            for (DesignClassHeader c : classes)
            {
               classNames += c.getName();
               classNames += " (";
               classNames += c.getMajorVersion();
               classNames += ".";
               classNames += c.getMinorVersion();
               classNames += ".";
               classNames += c.getTinyVersion();
               classNames += "), ";
            }
            LocalDateTime timePoint = LocalDateTime.now(); //Current date and time
            String data = "\n\n" + timePoint.toString() + " - " + System.getProperty("user.name");
            data += "\n\t" + deployUnit.getName() + " (" + deployUnit.getVersion().toString() + "), FESA FWK: ";
            data += deployUnit.getFesaVersion().toString() + ", " + deployUnitHeader.getState() + "\n\tincluded class(es): " + classNames
                  + "\n-----------------------------------\n";
            // The true flag opens the file in append mode, so earlier records are kept and each
            // call adds a block that ends with a dashed line.
            FileWriter fileWriter = new FileWriter(versionsFile.getAbsolutePath(), true);
            BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
            bufferWriter.write(data);
            bufferWriter.close();

            LOGGER.info("File {} extended in {}.", versionsFile.getName(), versionsFile.getPath());
         }
      }
      catch (IOException | InterruptedException e)
      {
         LOGGER.error(e.getMessage());
      }
   }

   /**
    * Builds a document handle for the deploy unit named inside an instance document. It returns
    * null when the entity is not an InstantiationClass or reading fails.
    */
   public static FesaDocument getDeployUnitForInstance(FesaDocument fesaDocument)
   {
      FesaDocument du = null;

      try
      {
         String DUProjectPath = fesaDocument.getProjectPath().getAbsolutePath();

         FesaEntity entity = fesaDocument.read();
         if (entity instanceof InstantiationClass)
         {
            InstantiationClass instance = (InstantiationClass) entity;

            if (fesaDocument.getName().endsWith(".instancesubset"))
            {
               File f = new File(fesaDocument.getProjectPath().getAbsolutePath());
               // Subset instance documents have their deploy unit project three directory levels
               // above their own project path.
               DUProjectPath = f.getParentFile().getParentFile().getParentFile().getAbsolutePath();
            }

            String duPath = DUProjectPath + File.separator + LabConstants.SRC_FOLDER + File.separator + instance.getDeployUnitName() + LabConstants.DEPLOY_EXTENSION;

            // The path is src folder + deploy-unit name + deploy extension; whether that file
            // exists is not checked here.
            du = new FesaDocument(duPath);
         }
         else
         {
            LOGGER.error("{} is not an instance document.", fesaDocument.getName());
         }
      }
      catch (FesaException e)
      {
         LOGGER.error(e.getMessage());
      }

      return du;
   }

   /**
    * Answers LabConstants.STATE_DEVELOPMENT whenever the deploy unit cannot be found, read, or is
    * not a DeployUnit. Otherwise it answers the text of the information/state element.
    */
   public static String determineFESADUState(FesaDocument fesaDocument)
   {
      String state = LabConstants.STATE_DEVELOPMENT;

      FesaDocument deployUnitDocument = getDeployUnitForInstance(fesaDocument);
      if (deployUnitDocument == null)
      {
         return state;
      }

      try
      {
         FesaEntity entity = deployUnitDocument.read();
         if (entity instanceof DeployUnit)
         {
            DeployUnit deployUnit = (DeployUnit) entity;

            // Looks up the state node by path in the deploy-unit document instead of through the
            // header used elsewhere.
            state = deployUnit.getSingleElement("//deploy-unit/information/state").getTextContent();
            LOGGER.info("State of deploy-unit " + deployUnit.getName() + " for instance {}: {}", fesaDocument.getName(), state);
         }
      }
      catch (FesaException e)
      {
         LOGGER.error(e.getMessage());
      }

      return state;
   }

   /**
    * Returns an empty string for entity types other than the three handled and for any exception,
    * including runtime ones.
    */
   public static String determineFESADocumentState(FesaDocument fesaDocument)
   {
      String state = "";

      try
      {
         FesaEntity entity = fesaDocument.read();
         if (entity instanceof DesignClass)
         {
            DesignClass c = (DesignClass) entity;
            state = c.getHeader().getState();
         }
         else if (entity instanceof DeployUnit)
         {
            DeployUnit du = (DeployUnit) entity;
            state = du.getHeader().getState();
         }
         else if (entity instanceof InstantiationClass)
         {
            // Instances carry no state of their own; this re-reads the document to find their
            // deploy unit and takes its state.
            state = determineFESADUState(fesaDocument);
         }
      }
      catch (Exception e)
      {
         LOGGER.error(e.getMessage());
      }

      return state;
   }

   /**
    * Resolves src/test/<fec> under the workspace root's location and project name. Errors are
    * logged rather than thrown.
    */
   public static File getFECDirectory(String projectName, String fec){
      File fecDirectory = null;
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
      try
      {
         if (project == null)
         {
            throw new FesaException("Unable to find project " + projectName);
         }

         // The path is built from the workspace root's location plus the project name, not from
         // the project's own location.
         fecDirectory = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString() + File.separator 
               + projectName + File.separator + LabConstants.SRC_FOLDER + File.separator + LabConstants.TEST_FOLDER + File.separator + fec);
         
         // The File is assigned before this check, so callers receive a non-existing File here,
         // not null; they should test exists().
         if (!fecDirectory.exists())
         {
            throw new FesaException("Could not find directory " + fec + " in " + projectName);
         }
      }
      catch (FesaException e)
      {
         LOGGER.error(e.getMessage());
      }
      
      return fecDirectory;
   }
   
   /**
    * Lists the files in the given directory whose names start with "DeviceData" and end with the
    * instance extension.
    */
   public static List<File> findInstanceFiles(File fec){
      List<File> fileList = new ArrayList<File>();
      
      // accept only device data instance files
      File[] files = fec.listFiles(new FilenameFilter()
      {
          @Override
          public boolean accept(File dir, String name)
          {
              if (name.startsWith("DeviceData") && name.endsWith(LabConstants.INSTANCE_EXTENSION))
              {
                  return true;
              }
              return false;
          }
      });

      // listFiles returns null when fec is not a directory or cannot be read, which gives an empty
      // list. A non-empty result is a fixed-size Arrays.asList view whose order is whatever
      // listFiles returned.
      if(files != null)
      {
         fileList = Arrays.asList(files);
      }
      return fileList;
   }
   
   /**
    * Returns every entry of the directory, files included, with no filtering. A missing or
    * unreadable path gives an empty list.
    */
   public static List<File> findFECDirectories(String path){
      List<File> fileList = new ArrayList<File>();
      
      File directory = new File(path);

      // get all the files from a directory
      File[] files = directory.listFiles();
      if (files != null)
      {
         fileList = Arrays.asList(files);
      }
      
      return fileList;
   }
   
   
   public static boolean fileExists(String path){
	   return new File(path).exists();
   }
   
   /**
    * Builds "GD_<deployUnit>_<class>.<fec>". Each pass of the loop overwrites the name, so only
    * the last class counts: unit U, classes [A, B] and front-end f give "GD_U_B.f".
    */
   public static String createGlobalDeviceName(InstantiationClass instantiationUnit){
	   String globalDeviceName = "";
	   
	   try{
		   String duName = instantiationUnit.getDeployUnitName();
		   String fecName = instantiationUnit.getFecName();
		   List<String> fesaClassNames = instantiationUnit.getClassNames();
		   
		   // An empty class list, or any exception while reading the names, leaves the result as
		   // the empty string.
		   for (String fesaClassName : fesaClassNames)
		   {
			   globalDeviceName = "GD_" + duName + "_" + fesaClassName + "." + fecName;
			   LOGGER.trace("New global device name: {}.", globalDeviceName);
		   }
	   }
	   catch(Exception e){
		   LOGGER.error(e.getMessage());
	   }
	   
	   return globalDeviceName;
   }
}
