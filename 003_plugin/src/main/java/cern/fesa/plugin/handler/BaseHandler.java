package cern.fesa.plugin.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base of the plug-in's command handlers: finds the projects and framework documents a command works on,
 * in the current selection, or else in the file of the active editor.
 */
public abstract class BaseHandler extends AbstractHandler {

	/** The extensions of the framework documents. */
	private static final List<String> FESA_EXTENSIONS = Arrays.asList("design", "deploy", "instance");

	/**
	 * Returns the projects of the selected resources, each once, in the order of the selection.
	 */
	protected List<IProject> retrieveProjects(ExecutionEvent event) {
		List<IProject> projects = new ArrayList<>();
		for (IResource resource : selectedResources(event)) {
			// The workspace root has no project. The contains check keeps each project once, at
			// the position of its first selected resource.
			if (resource.getProject() != null && !projects.contains(resource.getProject())) {
				projects.add(resource.getProject());
			}
		}
		return projects;
	}

	/**
	 * Returns the selected design, deploy-unit and instance documents.
	 */
	protected List<IFile> retrieveFesaFiles(ExecutionEvent event) {
		List<IFile> files = new ArrayList<>();
		for (IResource resource : selectedResources(event)) {
			// A file without an extension gives null, which matches no entry, so it is left out.
			if (resource instanceof IFile && FESA_EXTENSIONS.contains(resource.getFileExtension())) {
				files.add((IFile) resource);
			}
		}
		return files;
	}

	/**
	 * The resources of a structured selection, or else the file of the active editor.
	 */
	private static List<IResource> selectedResources(ExecutionEvent event) {
		List<IResource> resources = new ArrayList<>();
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// An empty selection, or one that is not structured (such as a text selection), falls back
		// to the file of the active editor.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				// Elements that are not resources but adapt to one still count. Elements that
				// adapt to none are dropped.
				IResource resource = Adapters.adapt(element, IResource.class);
				if (resource != null) {
					resources.add(resource);
				}
			}
		} else {
			IEditorPart editor = HandlerUtil.getActiveEditor(event);
			// An editor whose input is not a workspace file contributes nothing, and the result is
			// then empty.
			if (editor != null && editor.getEditorInput() instanceof IFileEditorInput) {
				resources.add(((IFileEditorInput) editor.getEditorInput()).getFile());
			}
		}
		return resources;
	}
}
