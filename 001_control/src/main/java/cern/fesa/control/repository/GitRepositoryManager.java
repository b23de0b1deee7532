package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The repository service over git. Each project kind has one git repository, named by a URL setting
 * ({@link #setRepositoryUrlClasses(String)}, {@link #setRepositoryUrlDeployUnits(String)}), which holds
 * one branch per project, named as the project. The working copy of a project is a git repository in
 * the project's root folder whose branch "master" tracks the project's branch of the remote "origin":
 * plain {@code git pull} and {@code git push} work in it. The two repositories must exist (a local
 * one is a bare repository, named by a "file:" URL or a path).
 */
public class GitRepositoryManager implements RepositoryManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(GitRepositoryManager.class);

	private static final String REMOTE = Constants.DEFAULT_REMOTE_NAME;

	private static final String BRANCH = Constants.MASTER;

	/** The output folders of the code generation and the build, the same for both project kinds. */
	private static final String DEFAULT_IGNORE_SETTINGS = "build/\nbin/\ngenerated/";

	private String repositoryUrlClasses;

	private String repositoryUrlDeployUnits;

	/** The user's credentials, with which the commits and pushes are made. */
	private CredentialProvider credentialProvider;

	/** The project branches of each repository, by URL, as listed when connecting; null when not connected. */
	private Map<String, Set<String>> branches;

	public void setRepositoryUrlClasses(String repositoryUrlClasses) {
		this.repositoryUrlClasses = repositoryUrlClasses;
	}

	public void setRepositoryUrlDeployUnits(String repositoryUrlDeployUnits) {
		this.repositoryUrlDeployUnits = repositoryUrlDeployUnits;
	}

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	/**
	 * Lists the projects of both repositories; later look-ups answer from this list.
	 */
	@Override
	public synchronized void connect() throws FesaException {
		Map<String, Set<String>> listed = new HashMap<>();
		// The map is built apart and set only after both listings succeed, so a failure leaves the
		// previous state.
		for (String url : Arrays.asList(repositoryUrlClasses, repositoryUrlDeployUnits)) {
			listed.put(url, listBranches(url, null));
		}
		branches = listed;
		LOGGER.debug("Connected to the repositories {}", listed.keySet());
	}

	@Override
	public synchronized void resetConnection() {
		branches = null;
	}

	/**
	 * Lists the remote of the project, or both repositories, with the given user and password. A
	 * local repository asks for no credentials, so only its access is checked.
	 */
	@Override
	public void checkCredential(File projectRoot, String user, String password) throws FesaException {
		CredentialsProvider credentials = new UsernamePasswordCredentialsProvider(user, password);
		String remote = getRemoteUrl(projectRoot);
		List<String> urls = remote != null ? Arrays.asList(remote) : Arrays.asList(repositoryUrlClasses, repositoryUrlDeployUnits);
		for (String url : urls) {
			listBranches(url, credentials);
		}
		LOGGER.debug("Credentials of {} accepted by {}", user, urls);
	}

	/**
	 * Looks the project up in the list of the connection, connecting first if needed. The project
	 * root is not needed: the repository is the one of the kind.
	 */
	@Override
	public synchronized boolean doesProjectExist(File projectRoot, String name, ProjectType type) throws FesaException {
		if (branches == null) {
			connect();
		}
		// Answers from the listing taken at connect: a branch created elsewhere since then is not
		// seen until resetConnection.
		return branches.get(getRepositoryUrl(type)).contains(name);
	}

	/**
	 * Tells whether the project root holds a git repository with a remote "origin".
	 */
	@Override
	public boolean isProjectWorkingCopy(File projectRoot) {
		return getRemoteUrl(projectRoot) != null;
	}

	@Override
	public void shareProject(File projectRoot, ProjectType type, boolean newProject) throws FesaException {
		String url = getRepositoryUrl(type);
		String name = projectRoot.getName();
		// Listed afresh, not from the connection, so a project created since connect is still
		// caught.
		boolean exists = listBranches(url, null).contains(name);
		if (newProject && exists) {
			throw new FesaException("The project " + name + " exists already in the repository " + url);
		}
		try (Git git = openOrInit(projectRoot)) {
			StoredConfig config = git.getRepository().getConfig();
			config.setString("remote", REMOTE, "url", url);
			// The remote branch named as the project maps to the local tracking ref of master. For
			// the project "MyClass", refs/heads/MyClass is fetched into refs/remotes/origin/master
			// and local master is pushed to refs/heads/MyClass.
			config.setString("remote", REMOTE, "fetch", "+" + Constants.R_HEADS + name + ":" + Constants.R_REMOTES + REMOTE + "/" + BRANCH);
			config.setString("remote", REMOTE, "push", Constants.R_HEADS + BRANCH + ":" + Constants.R_HEADS + name);
			config.setString("branch", BRANCH, "remote", REMOTE);
			config.setString("branch", BRANCH, "merge", Constants.R_HEADS + name);
			config.save();
			if (exists) {
				git.fetch().setRemote(REMOTE).call();
				// No HEAD means the local repository has no commit yet, as after init.
				if (git.getRepository().resolve(Constants.HEAD) == null) {
					// the project's files become changes to the last commit the repository has of it
					git.reset().setRef(Constants.R_REMOTES + REMOTE + "/" + BRANCH).call();
				}
				LOGGER.info("Project {} is connected to its history in the repository {}", name, url);
			} else if (newProject) {
				git.add().addFilepattern(".").call();
				git.commit().setCommitter(user()).setMessage("Project " + name + " created").call();
				push(git, name);
				LOGGER.info("Project {} is imported into the repository {}", name, url);
			} else {
				LOGGER.info("Project {} is shared into the repository {}; its first push creates it there", name, url);
			}
		} catch (IOException | GitAPIException e) {
			throw new FesaException("Could not share the project " + name + " into " + url + ": " + e.getMessage(), e);
		}
		synchronized (this) {
			// Only a new project is added; an existing project is listed already, and a shared but
			// unpushed one has no branch yet.
			if (branches != null && newProject) {
				branches.get(url).add(name);
			}
		}
	}

	@Override
	public String getDefaultIgnoreSettings() {
		return DEFAULT_IGNORE_SETTINGS;
	}

	/**
	 * Adds the patterns missing from the ".gitignore" of the project root.
	 */
	@Override
	public void configureIgnore(File projectRoot, String ignoreSettings) throws FesaException {
		GitUtils.addIgnorePatterns(projectRoot, ignoreSettings);
	}

	@Override
	public void configureIgnore(File projectRoot) throws FesaException {
		configureIgnore(projectRoot, DEFAULT_IGNORE_SETTINGS);
	}

	@Override
	public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
		// All default patterns must be present; further patterns do not matter.
		return GitUtils.readIgnorePatterns(projectRoot).containsAll(Arrays.asList(DEFAULT_IGNORE_SETTINGS.split("\n")));
	}

	/**
	 * Adds each file in the working copy holding it (the nearest folder above it with a git
	 * repository), or else in the project's.
	 */
	@Override
	public void add(File projectRoot, File[] files) throws FesaException {
		// Keeps the working copies in the order first met, so they are added in the order of the
		// files.
		Map<File, List<Path>> byWorkingCopy = new LinkedHashMap<>();
		for (File file : files) {
			// A relative file is taken from the project root; normalize removes "." and "..".
			Path path = (file.isAbsolute() ? file : new File(projectRoot, file.getPath())).getAbsoluteFile().toPath().normalize();
			Path root = path;
			// Only a ".git" folder marks a working copy; with none up to the file system root, the
			// project root is used.
			while (root != null && !Files.isDirectory(root.resolve(Constants.DOT_GIT))) {
				root = root.getParent();
			}
			byWorkingCopy.computeIfAbsent(root == null ? projectRoot : root.toFile(), r -> new ArrayList<>()).add(path);
		}
		for (Map.Entry<File, List<Path>> workingCopy : byWorkingCopy.entrySet()) {
			add(workingCopy.getKey(), workingCopy.getValue());
		}
	}

	private static void add(File projectRoot, List<Path> paths) throws FesaException {
		try (Git git = openWorkingCopy(projectRoot)) {
			Path workTree = git.getRepository().getWorkTree().getAbsoluteFile().toPath().normalize();
			AddCommand add = git.add();
			boolean any = false;
			for (Path path : paths) {
				// A path outside the work tree stops this working copy before anything of it is
				// added; working copies handled earlier stay added.
				if (!path.startsWith(workTree)) {
					throw new FesaException(path + " is not in the working copy " + workTree);
				}
				if (Files.exists(path)) {
					// Git patterns are relative to the work tree and use '/'. For example
					// "src\A.java" becomes "src/A.java"; the work tree itself is ".".
					add.addFilepattern(workTree.equals(path) ? "." : workTree.relativize(path).toString().replace(File.separatorChar, '/'));
					any = true;
				} else {
					LOGGER.debug("{} does not exist: not added", path);
				}
			}
			// AddCommand refuses a call without a pattern.
			if (any) {
				add.call();
			}
		} catch (GitAPIException e) {
			throw new FesaException("Could not add files to " + projectRoot + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the files git sees as new (not ignored), changed, added or removed in the working copy.
	 */
	@Override
	public List<File> getUncommittedFiles(File projectRoot) throws FesaException {
		try (Git git = openWorkingCopy(projectRoot)) {
			Status status = git.status().call();
			// The sorted set drops a path that falls in several states; untracked paths exclude
			// ignored files.
			Set<String> paths = new TreeSet<>(status.getUntracked());
			paths.addAll(status.getModified());
			paths.addAll(status.getAdded());
			paths.addAll(status.getChanged());
			paths.addAll(status.getRemoved());
			paths.addAll(status.getConflicting());
			List<File> files = new ArrayList<>();
			paths.forEach(path -> files.add(new File(git.getRepository().getWorkTree().getAbsoluteFile(), path)));
			return files;
		} catch (GitAPIException e) {
			throw new FesaException("Could not read the state of " + projectRoot + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Commits what is added in the working copy at the target folder.
	 */
	@Override
	public void commit(File projectRoot, File target, String message, boolean push) throws FesaException {
		try (Git git = openWorkingCopy(target)) {
			Status status = git.status().call();
			// Only staged changes count: modified files that were not added do not lead to a
			// commit.
			if (status.getAdded().isEmpty() && status.getChanged().isEmpty() && status.getRemoved().isEmpty()) {
				LOGGER.info("Nothing added to commit in {}", target);
			} else {
				git.commit().setCommitter(user()).setMessage(message).call();
				LOGGER.info("Committed {}: {}", target.getName(), message);
			}
			// Pushes even when nothing was committed, so earlier commits not yet pushed still go.
			if (push) {
				// The name only appears in messages; the branch pushed to comes from the remote's
				// push setting.
				push(git, target.getName());
			}
		} catch (GitAPIException e) {
			throw new FesaException("Could not commit " + target + ": " + e.getMessage(), e);
		}
	}

	private String getRepositoryUrl(ProjectType type) {
		return type == ProjectType.CLASS_PROJECT ? repositoryUrlClasses : repositoryUrlDeployUnits;
	}

	/**
	 * The URL of the remote "origin" of the repository in the project root, or null if there is none.
	 */
	private static String getRemoteUrl(File projectRoot) {
		// Without ".git" in the root itself, no repository is opened at all.
		if (projectRoot == null || !new File(projectRoot, Constants.DOT_GIT).exists()) {
			return null;
		}
		try (Git git = Git.open(projectRoot)) {
			// Null when the repository has no URL for "origin".
			return git.getRepository().getConfig().getString("remote", REMOTE, "url");
		} catch (IOException e) {
			LOGGER.debug("{} holds no git repository: {}", projectRoot, e.getMessage());
			return null;
		}
	}

	private static Set<String> listBranches(String url, CredentialsProvider credentials) throws FesaException {
		try {
			Set<String> names = new HashSet<>();
			// Only refs/heads are listed, shortened to the branch names; null credentials offer
			// none.
			for (Ref ref : Git.lsRemoteRepository().setRemote(url).setHeads(true).setCredentialsProvider(credentials).call()) {
				names.add(Repository.shortenRefName(ref.getName()));
			}
			return names;
		} catch (GitAPIException | JGitInternalException e) {
			throw new FesaException("Could not reach the repository " + url + ": " + e.getMessage(), e);
		}
	}

	private static Git openOrInit(File projectRoot) throws IOException, GitAPIException {
		if (new File(projectRoot, Constants.DOT_GIT).exists()) {
			return Git.open(projectRoot);
		}
		// The initial branch matches the branch the remote settings name.
		return Git.init().setDirectory(projectRoot).setInitialBranch(BRANCH).call();
	}

	private static Git openWorkingCopy(File projectRoot) throws FesaException {
		if (getRemoteUrl(projectRoot) == null) {
			throw new FesaException(projectRoot + " is not a working copy of the repository");
		}
		try {
			return Git.open(projectRoot);
		} catch (IOException e) {
			throw new FesaException(e.getMessage(), e);
		}
	}

	/**
	 * The user the commits are made in the name of, as the credential provider holds it. The e-mail
	 * is asked for first: the prompt for it may give the login too.
	 */
	private PersonIdent user() throws FesaException {
		String email = credentialProvider.getEmail();
		return new PersonIdent(credentialProvider.getUserName(), email);
	}

	/**
	 * Pushes the branch to the project's branch of the remote, as the working copy's configuration says,
	 * with the user's credentials.
	 */
	private void push(Git git, String name) throws FesaException {
		CredentialsProvider credentials = new UsernamePasswordCredentialsProvider(credentialProvider.getUserName(),
				credentialProvider.getPassword());
		try {
			for (PushResult result : git.push().setRemote(REMOTE).setCredentialsProvider(credentials).call()) {
				for (RemoteRefUpdate update : result.getRemoteUpdates()) {
					// Only OK and UP_TO_DATE count as success; the first other status, such as a
					// rejected non-fast-forward, fails the push.
					if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
						throw new FesaException("The repository refused the push of " + name + ": " + update.getStatus()
								+ (update.getMessage() == null ? "" : " " + update.getMessage()));
					}
				}
			}
		} catch (GitAPIException e) {
			throw new FesaException("Could not push " + name + ": " + e.getMessage(), e);
		}
	}
}
