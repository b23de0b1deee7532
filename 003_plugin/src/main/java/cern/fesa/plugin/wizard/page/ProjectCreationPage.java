/*
 * Collects a new project's name and whether to share it in the repository, validating the name on
 * every edit. handleEvent serves both the text box and the checkbox: toggling the checkbox re-sets
 * the text so the name checks re-run with the new sharing choice. Repository lookups stop once
 * connecting or querying throws a FesaException; after that, selecting sharing only produces a
 * warning that the name was not checked.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ProjectCreationPage extends WizardPage implements Listener
{

   private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

   private Text textBox;

   private Button shareInRepository;

   /**
    * Set when connect fails in the constructor or a later existence query throws; nothing resets
    * it afterwards, so once set, no further names are checked against the repository.
    */
   private boolean skipRepositoryCheck;

   private final ProjectType type;

   private final File projectRoot;

   public ProjectCreationPage(File projectRoot, ProjectType type)
   {
      super(Messages.get(Message.NEW_PROJECT_TITLE));
      this.setTitle(Messages.get(Message.NEW_PROJECT_TITLE));

      // be sure we have a connection to the repository
      skipRepositoryCheck = false;

      try
      {
         REPOSITORY_MANAGER.connect();
      }
      catch (FesaException e)
      {
         skipRepositoryCheck = true;
      }

      this.type = type;
      this.projectRoot = projectRoot;
   }

   @Override
   public void createControl(Composite parent)
   {
      Composite container = new Composite(parent, SWT.NONE);
      setControl(container);
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      Label label = new Label(container, SWT.NONE);
      label.setText(Messages.get(Message.PROJECT_NAME));

      textBox = new Text(container, SWT.BORDER);
      // The label text is kept as widget data so handleEvent can name the field in its error
      // messages.
      textBox.setData(label.getText());
      textBox.setFocus();
      GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
      textBox.setLayoutData(dataLayout);
      textBox.addListener(SWT.Modify, this);

      shareInRepository = new Button(container, SWT.CHECK);
      shareInRepository.setText(Messages.get(Message.SHARE_IN_REPOSITORY));
      shareInRepository.setSelection(false);
      dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
      dataLayout.horizontalSpan = 2;
      shareInRepository.setLayoutData(dataLayout);
      shareInRepository.addListener(SWT.Selection, this);

      // The box starts empty and no Modify event has fired yet, so the page opens incomplete with
      // the empty-name error.
      this.setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label.getText()));
      this.setPageComplete(false);
   }

   public String getProjectName()
   {
      return textBox.getText();
   }

   public boolean isProjectShared()
   {
      return shareInRepository.getSelection();
   }

   /**
    * Check if the repository contains the passed project name.
    *
    * @param name - project name to check
    * @return true if it is already in the repository, false if not
    */
   private boolean repositoryContainsProject(String name)
   {
      try
      {
         // A failing query is treated as "not present" and switches off all later repository
         // checks.
         return REPOSITORY_MANAGER.doesProjectExist(projectRoot, name, type);
      }
      catch (FesaException e)
      {
         skipRepositoryCheck = true;
         return false;
      }

   }

   /**
    * Handle the event when the user modifies the project name or toggles the sharing option
    */
   @Override
   public void handleEvent(Event event)
   {
      if (event.widget == textBox)
      {
         String label = (String) textBox.getData();
         String name = textBox.getText();
         // Messages are cleared and the page marked complete first; each failing branch below
         // undoes that, and only the first matching branch applies, so a badly formatted name
         // never reaches the workspace or repository checks.
         this.setErrorMessage(null);
         this.setMessage(null, IMessageProvider.WARNING);
         this.setPageComplete(true);

         // check name
         FesaProjectCreator.ProjectNameError error = FesaProjectCreator.validateProjectName(name, type);

         if (error == FesaProjectCreator.ProjectNameError.NAME_EMPTY)
         {
            this.setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label));
            this.setPageComplete(false);
         }
         else if (error == FesaProjectCreator.ProjectNameError.NAME_TOO_LONG)
         {
            this.setErrorMessage(Messages.getError(ErrorMessage.NAME_TOO_LONG, label));
            this.setPageComplete(false);
         }
         else if (error == FesaProjectCreator.ProjectNameError.NAME_FORMAT_ERROR)
         {
            // The message shows the user the expected pattern, e.g. "MyDevice_1" fits it while
            // "myDevice" does not.
            this.setErrorMessage(Messages.getError(ErrorMessage.NAME_INCORRECT, label,
               "[A-Z][A-Za-z0-9_]*"));
            this.setPageComplete(false);
         }
         else if (PluginUtils.workspaceContainsProject(name))
         {
            this.setErrorMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, name));
            this.setPageComplete(false);
         }
         else if (!skipRepositoryCheck && repositoryContainsProject(name))
         {
            // A name already in the repository blocks the page only when sharing is selected;
            // otherwise it is a warning and the page stays complete.
            if (shareInRepository.getSelection())
            {
               this.setErrorMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_REPO, name));
               this.setPageComplete(false);
            }
            else // warning
            {
               this.setMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_REPO, name), IMessageProvider.WARNING);
            }
         }
         else if (skipRepositoryCheck && shareInRepository.getSelection())
         {
            this.setMessage(Messages.getError(ErrorMessage.PROJECT_NAME_UNCHECKED_REPO), IMessageProvider.WARNING);
         }
      }
      else if (event.widget == shareInRepository)
      {
         // Reassigning the same text is relied on to fire the Modify listener, which re-runs the
         // branch above with the new checkbox state.
         textBox.setText(textBox.getText());
      }
   }
}
