/*
 * Tests the Git-backed repository manager against two bare repositories made fresh before each
 * test: one for class projects, one for deploy units. Each test builds project folders, shares,
 * adds or commits them through the manager, then opens the remote or the working copy with JGit to
 * check branches, files, HEAD and status. All tests use one credential provider, which reads the
 * mutable password and login fields at call time, so a test can change them before the call it
 * checks.
 */
package cern.fesa.control.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitRepositoryManagerTest {

	@TempDir
	Path dir;

	private Path classes;

	private Path deployUnits;

	/**
	 * JUnit makes a new test instance for each test method by default, so every test starts with
	 * an unconfigured manager that createRemotes then sets up.
	 */
	private final GitRepositoryManager manager = new GitRepositoryManager();

	/** The user's password; null when the user gives none (the provider then fails as the plug-in's does). */
	private String password = "secret";

	/** The login: the system's user until the prompt for the e-mail gives the user's, as in the plug-in's provider. */
	private String login = "system";

	/**
	 * The commit test expects "user" as both author and committer name. That holds only if the
	 * manager asks for the e-mail, which switches the login, before it reads the user name.
	 */
	private final CredentialProvider user = new AbstractCredentialProvider() {
		@Override
		public String getUserName() {
			return login;
		}

		@Override
		public String getPassword() throws FesaException {
			if (password == null) {
				throw new FesaException("Credentials not provided");
			}
			return password;
		}

		@Override
		public String getEmail() {
			login = "user";
			return "user@example.org";
		}
	};

	@BeforeEach
	void createRemotes() throws Exception {
		classes = dir.resolve("remote/classes.git");
		deployUnits = dir.resolve("remote/deploy-units.git");
		Git.init().setBare(true).setDirectory(classes.toFile()).call().close();
		Git.init().setBare(true).setDirectory(deployUnits.toFile()).call().close();
		// The classes URL is given as a file URI and the deploy-units URL as a plain path, so the
		// manager must accept both forms.
		manager.setRepositoryUrlClasses(classes.toUri().toString());
		manager.setRepositoryUrlDeployUnits(deployUnits.toString());
		manager.setCredentialProvider(user);
	}

	/**
	 * Builds workspace/name with a .project file and src/<name>.design holding the given text. Two
	 * workspaces may hold projects of the same name.
	 */
	private File project(String workspace, String name, String design) throws Exception {
		Path root = dir.resolve(workspace).resolve(name);
		Files.createDirectories(root.resolve("src"));
		Files.writeString(root.resolve(".project"), "<projectDescription/>");
		Files.writeString(root.resolve("src/" + name + ".design"), design);
		return root.toFile();
	}

	/** The commit of the project's branch in the remote, and the files it holds. */
	private static RevCommit branch(Path remote, String name, Set<String> files) throws Exception {
		try (Git git = Git.open(remote.toFile())) {
			// The remote is bare, so the branch named after the project is resolved there
			// directly, and the first entry of its log is its newest commit.
			RevCommit commit = git.log().add(git.getRepository().resolve(name)).call().iterator().next();
			try (TreeWalk walk = new TreeWalk(git.getRepository())) {
				walk.addTree(commit.getTree());
				// Recursive walking yields file paths such as src/Magnet.design rather than the
				// folder entries.
				walk.setRecursive(true);
				while (walk.next()) {
					files.add(walk.getPathString());
				}
			}
			return commit;
		}
	}

	@Test
	void aNewProjectIsImportedAndItsNameCannotBeSharedAsNewTwice() throws Exception {
		File magnet = project("ws1", "Magnet", "<equipment-model/>");
		manager.connect();
		// With a null project file the lookup goes by name and type against the remote only.
		assertFalse(manager.doesProjectExist(null, "Magnet", ProjectType.CLASS_PROJECT));
		assertFalse(manager.isProjectWorkingCopy(magnet));

		manager.shareProject(magnet, ProjectType.CLASS_PROJECT, true);
		assertTrue(manager.isProjectWorkingCopy(magnet));
		assertTrue(manager.doesProjectExist(null, "Magnet", ProjectType.CLASS_PROJECT));
		// A project exists only in the repository of its own type.
		assertFalse(manager.doesProjectExist(null, "Magnet", ProjectType.DEPLOY_UNIT_PROJECT));
		Set<String> files = new java.util.TreeSet<>();
		RevCommit imported = branch(classes, "Magnet", files);
		assertEquals(Set.of(".project", "src/Magnet.design"), files);

		// the same name elsewhere: refused as a new project; an existing one takes over the history
		File other = project("ws2", "Magnet", "<equipment-model><information/></equipment-model>");
		// Sharing with true means a new import. It is refused for a name already in the remote,
		// and the folder is left without a repository.
		FesaException e = assertThrows(FesaException.class, () -> manager.shareProject(other, ProjectType.CLASS_PROJECT, true));
		assertTrue(e.getMessage().contains("exists already"), e.getMessage());
		assertFalse(manager.isProjectWorkingCopy(other));
		// Sharing with false joins the existing branch, so HEAD becomes the commit the first
		// workspace pushed.
		manager.shareProject(other, ProjectType.CLASS_PROJECT, false);
		try (Git git = Git.open(other)) {
			assertEquals(imported.getId(), git.getRepository().resolve("HEAD"));
			assertEquals(Set.of("src/Magnet.design"), git.status().call().getModified());
		}
	}

	@Test
	void aPushWithoutTheUsersCredentialsFailsWithTheProvidersError() throws Exception {
		// The provider now throws. The manager must pass its message on unchanged and push
		// nothing, as the next assertion shows.
		password = null;
		FesaException e = assertThrows(FesaException.class,
				() -> manager.shareProject(project("ws", "Magnet", "<equipment-model/>"), ProjectType.CLASS_PROJECT, true));
		assertEquals("Credentials not provided", e.getMessage());
		assertFalse(manager.doesProjectExist(null, "Magnet", ProjectType.CLASS_PROJECT));
	}

	@Test
	void addedFilesAreCommittedAndPushedToTheProjectsBranch() throws Exception {
		File du = project("ws", "Magnet_DU", "<deploy-unit/>");
		Files.writeString(du.toPath().resolve("notes.txt"), "not added");
		// Sharing with false for a name not yet in the remote creates the working copy but pushes
		// nothing, so the project does not exist remotely yet.
		manager.shareProject(du, ProjectType.DEPLOY_UNIT_PROJECT, false);
		assertFalse(manager.doesProjectExist(du, "Magnet_DU", ProjectType.DEPLOY_UNIT_PROJECT));

		// absolute or relative to the root; a missing file is left out, one outside is refused
		manager.add(du, new File[] { new File(du, ".project"), new File("src/Magnet_DU.design"), new File(du, ".cproject") });
		// The temporary root lies outside the project, so adding it must throw.
		assertThrows(FesaException.class, () -> manager.add(du, new File[] { dir.toFile() }));
		manager.commit(null, du, "First commit", true);

		Set<String> files = new java.util.TreeSet<>();
		RevCommit commit = branch(deployUnits, "Magnet_DU", files);
		assertEquals("First commit", commit.getFullMessage());
		// made in the name of the user the credential provider holds
		assertEquals(List.of("user", "user@example.org", "user", "user@example.org"), List.of(commit.getAuthorIdent().getName(),
				commit.getAuthorIdent().getEmailAddress(), commit.getCommitterIdent().getName(), commit.getCommitterIdent().getEmailAddress()));
		assertEquals(Set.of(".project", "src/Magnet_DU.design"), files);
		try (Git git = Git.open(du)) {
			// notes.txt was never passed to add, so the commit leaves it untracked.
			assertEquals(Set.of("notes.txt"), git.status().call().getUntracked());
		}
		// nothing added: no new commit, and the push has nothing to do
		ObjectId head = Git.open(du).getRepository().resolve("HEAD");
		manager.commit(null, du, "Empty", true);
		assertEquals(head, Git.open(du).getRepository().resolve("HEAD"));
	}

	@Test
	void ignoreSettingsAreAddedOnceAndWorkInTheFolders() throws Exception {
		File du = project("ws", "Magnet_DU", "<deploy-unit/>");
		assertFalse(manager.isIgnoreConfigured(du));
		// The expected file shows that the defaults are the three folder patterns, with *.log
		// appended after them.
		manager.configureIgnore(du, manager.getDefaultIgnoreSettings() + "\n*.log");
		// Ignore settings already exist, so this second call adds nothing and no line repeats.
		manager.configureIgnore(du);
		assertTrue(manager.isIgnoreConfigured(du));
		assertEquals(List.of("build/", "bin/", "generated/", "*.log"), Files.readAllLines(du.toPath().resolve(".gitignore")));

		// Folder-level settings make the FEC folder's zip ignored while its .instance file stays
		// visible as untracked.
		GitUtils.configureGitIgnoreSettingsFESAProjectFolders(du, "Magnet_DU", ProjectType.DEPLOY_UNIT_PROJECT);
		Files.createDirectories(du.toPath().resolve("src/test/fec1"));
		Files.writeString(du.toPath().resolve("src/test/fec1/Magnet_DU_fec1.zip"), "zip");
		Files.writeString(du.toPath().resolve("src/test/fec1/DeviceData_fec1.instance"), "<instantiation-unit/>");
		Files.createDirectories(du.toPath().resolve("build"));
		Files.writeString(du.toPath().resolve("build/a.o"), "o");
		// Sharing creates the repository that the status below is read from.
		manager.shareProject(du, ProjectType.DEPLOY_UNIT_PROJECT, false);
		try (Git git = Git.open(du)) {
			Status status = git.status().call();
			assertTrue(status.getUntracked().contains("src/test/fec1/DeviceData_fec1.instance"), status.getUntracked().toString());
			assertTrue(status.getIgnoredNotInIndex().containsAll(List.of("src/test/fec1/Magnet_DU_fec1.zip", "build")),
					status.getIgnoredNotInIndex().toString());
		}
	}

	@Test
	void theConnectionListsTheRepositoriesUntilItIsReset() throws Exception {
		// The connection caches the remote listing. A project shared by a second manager stays
		// unseen until resetConnection reads it again.
		manager.connect();
		File magnet = project("ws", "Magnet", "<equipment-model/>");
		GitRepositoryManager colleague = new GitRepositoryManager();
		// The colleague only has a classes URL, which is all a class project needs.
		colleague.setRepositoryUrlClasses(classes.toString());
		colleague.setCredentialProvider(user);
		colleague.shareProject(magnet, ProjectType.CLASS_PROJECT, true);
		assertFalse(manager.doesProjectExist(null, "Magnet", ProjectType.CLASS_PROJECT));
		manager.resetConnection();
		assertTrue(manager.doesProjectExist(null, "Magnet", ProjectType.CLASS_PROJECT));

		// credentials: checked against the project's remote, else against both repositories
		manager.checkCredential(magnet, "user", "password");
		// With a project given, only that project's remote (classes here) is checked, so a missing
		// deploy-units repository still passes.
		manager.setRepositoryUrlDeployUnits(dir.resolve("missing.git").toString());
		manager.checkCredential(magnet, "user", "password");
		// Without a project both repositories are checked, and the missing one makes this fail.
		assertThrows(FesaException.class, () -> manager.checkCredential(null, "user", "password"));
		manager.resetConnection();
		// After the reset, connecting reads both repositories again and fails on the missing one.
		assertThrows(FesaException.class, manager::connect);
	}
}
