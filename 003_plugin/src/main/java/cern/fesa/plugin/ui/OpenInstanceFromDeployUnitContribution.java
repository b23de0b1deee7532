/*
 * Fills a dynamic menu with one push command per instance file of the deploy-unit shown in the
 * active editor. getContributionItems reads that deploy-unit file, asks the InstanceFinder for its
 * instance files and sorts them by parent directory. It then builds one command item per file.
 * Each item carries the serialized OpenParam under PARAM_KEY. The workbench must call initialize
 * first, because the stored service locator is passed to every item.
 */
package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.finder.InstanceFinder;
import cern.fesa.plugin.handler.OpenBaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenInstanceFromDeployUnitContribution extends CompoundContributionItem implements IWorkbenchContribution {
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenInstanceFromDeployUnitContribution.class);
	public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.instanceFromDeployUnit.launch";
	/**
	 * Remains null until initialize runs; each CommandContributionItemParameter receives it.
	 */
	private IServiceLocator serviceLocator;
	ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);
	InstanceFinder instanceFileFinder = ServiceLocator.getService(InstanceFinder.class);
	
	public OpenInstanceFromDeployUnitContribution(){
	}
	
	public OpenInstanceFromDeployUnitContribution(String id) {
        super(id);
    }
	
	@Override
	protected IContributionItem[] getContributionItems() {
		List<IContributionItem> items=null;
		IEditorPart editor= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// Only a DeployUnitEditor with a file-based input produces entries; any other editor
		// leaves items null.
		if(editor!=null && editor instanceof DeployUnitEditor){
			IFile duFile= null;
			IEditorInput input=editor.getEditorInput();
			if(input!=null && input instanceof IFileEditorInput){
				duFile=((IFileEditorInput)input).getFile();
			}
			if(duFile!=null){
				FesaDocument fesaDocument=new FesaDocument(duFile.getLocation().toFile());
				List<IFile> instances = new ArrayList<IFile>();
				try {
					// The parsed document is cast to DeployUnit. On FesaException the list stays
					// empty, so the menu gets no entries rather than an error.
					instances = new ArrayList<IFile>(instanceFileFinder.findInstanceFilesForDeployUnit((DeployUnit) fesaDocument.read()));
				} catch (FesaException e) {
					LOGGER.warn("Unable to locate instances for deploy-unit "+fesaDocument.getAbsolutePath(), e);
				}
				items= new ArrayList(instances.size());
				sortInstanceFiles(instances);
				for (IFile file : instances) {
					CommandContributionItemParameter param=new CommandContributionItemParameter(serviceLocator, null, "cern.fesa.plugin.commands.open.instanceFromDeployUnit", SWT.PUSH);
					// The label joins the instance's project name and its folder name with a
					// space; project "P" with folder "F" shows "P F".
					param.label=file.getProject().getName()+" "+file.getParent().getName();
					param.visibleEnabled=true;
					// Bundles the instance project, the deploy-unit project and the instance
					// folder; its toString form is the only value the command receives.
					OpenBaseHandler.OpenParam launchParam=new OpenBaseHandler.OpenParam(file.getProject().getName(), duFile.getProject().getName(), file.getParent().getName());
					param.parameters=new HashMap();
					param.parameters.put(PARAM_KEY, launchParam.toString());
					CommandContributionItem item= new CommandContributionItem(param);
					items.add(item);
				}
			}
		}
		// items is null when no deploy-unit editor or file was found, so an empty array is
		// returned instead.
		if(items==null){
			return new IContributionItem[0];
		}
		return items.toArray(new CommandContributionItem[items.size()]);
	}
	
	@Override
	public boolean isDirty() {
		// Always reporting dirty makes the menu manager ask for the items again, so the list
		// follows the editor that is active at that moment.
		return true;
	}

	@Override
	public void initialize(IServiceLocator aServiceLocator) {
		serviceLocator = aServiceLocator;
	}
	
	/**
	 * Sorts a List of instance {@link IFile}s according to the path of their parent directory, using the location of each {@link IFile}
	 * @param ifiles to be sorted
	 */
	public void sortInstanceFiles(List<IFile> ifiles) {
		// Compares the absolute parent-directory paths as strings, so ".../a/x" sorts before
		// ".../b/y". Files in the same folder keep their found order because Collections.sort is
		// stable.
		Comparator<IFile> iFileComparator = (ifile1, ifile2) -> 
    	ifile1.getLocation().toFile().getParent().compareTo(ifile2.getLocation().toFile().getParent());
		Collections.sort(ifiles, iFileComparator);
	}
}
