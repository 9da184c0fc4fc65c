/*
 * Integration tests that rebuild a small git repository under the work directory before each test.
 * They check the status, data and side effects of VersionControlUtility's calls. makeRepository
 * creates three commits with fixed authors, times and contents, and commit writes files and
 * commits them through git. request builds the DTO each call receives, and data unwraps a
 * successful response into its list of row maps.
 */
package pac1.Bean.versionControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import pac1.Bean.Config;
import pac1.Bean.EncryptDecryptText;

// Drives VersionControlUtility against stubs/nsu_git_service_ex (put on PATH by the build) and a fixture repository
public class VersionControlUtilityTest
{
  /**
   * JUnit creates a new instance per test, so these fields and the commit ids are fresh each time.
   */
  private final File work = new File(Config.getWorkPath());
  private final File repo = new File(work, "workspace/admin/default");
  private final VersionControlUtility utility = new VersionControlUtility();
  private String first, second, third;

  @Before
  public void makeRepository() throws Exception
  {
    // The whole work directory is removed first; when WORK_PATH is unset, that is the current
    // directory.
    FileUtils.deleteDirectory(work);
    repo.mkdirs();
    // The branch is named main explicitly because the credentials test expects refs/heads/main.
    git(0, "init", "-q", "-b", "main");
    // users.csv changes in all three commits, the script file only in the first two; the log, show
    // and drop-down tests rely on exactly this.
    first = commit("alice", 1700000000, "first", "data/users.csv", "a\n", "proj/sub/scripts/file", "v1\n");
    second = commit("bob", 1700000100, "second", "data/users.csv", "a\nb\n", "proj/sub/scripts/file", "v2\n");
    third = commit("alice", 1700000200, "third", "data/users.csv", "a\nb\nc\n");
  }

  /**
   * pathsAndTexts alternates path and content, and writeStringToFile creates any missing parent
   * folders. Returns the new commit's full hash.
   */
  private String commit(String author, long time, String msg, String... pathsAndTexts) throws Exception
  {
    for (int i = 0; i < pathsAndTexts.length; i += 2)
      FileUtils.writeStringToFile(new File(repo, pathsAndTexts[i]), pathsAndTexts[i + 1], StandardCharsets.UTF_8);
    git(0, "add", "-A");
    // The identity is given with -c, so no git user configuration is needed; time fixes both the
    // author and committer dates.
    git(time, "-c", "user.name=" + author, "-c", "user.email=" + author + "@example.com", "commit", "-q", "-m", msg);
    return git(0, "rev-parse", "HEAD");
  }

  /**
   * Runs git in the fixture repository and returns its trimmed output. A non-zero exit fails the
   * test with that output as the message. Commands that make no commit pass time 0.
   */
  private String git(long time, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(Arrays.asList("git", "-C", repo.getPath()));
    cmd.addAll(Arrays.asList(args));
    // Stderr is merged into the read stream so that git's error text reaches the assertion
    // message.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("GIT_AUTHOR_DATE", time + " +0000");
    pb.environment().put("GIT_COMMITTER_DATE", time + " +0000");
    Process process = pb.start();
    String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8).trim();
    assertEquals(out, 0, process.waitFor());
    return out;
  }

  /**
   * Every request carries user produser, profile default and product NS; the other fields are as
   * given or null.
   */
  private static VersionControlDTO request(String callFor, String callFrom, String name, String commitid, String files)
  {
    VersionControlDTO dto = new VersionControlDTO();
    dto.setCallFor(callFor);
    dto.setCallFrom(callFrom);
    dto.setName(name);
    dto.setCommitid(commitid);
    dto.setFiles(files);
    dto.setUserName("produser");
    dto.setActiveProfile("default");
    dto.setProductType("NS");
    return dto;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> data(HashMap<String, Object> response)
  {
    // The whole response serves as the failure message, so a fail status shows its data.
    assertEquals(response.toString(), "success", response.get("status"));
    return (List<Map<String, Object>>) response.get("data");
  }

  @Test
  public void logsOfDatafileNewestFirst()
  {
    List<Map<String, Object>> logs = data(utility.getVersionLogs(request("Logs", "datafile", "data/users.csv", null, null)));
    assertEquals(3, logs.size());
    // Commit seconds times 1000: 1700000200 becomes 1700000200000, the third commit's date in
    // milliseconds.
    assertEquals(1700000200000L, logs.get(0).get("dt"));
    assertEquals(third, logs.get(0).get("commitid"));
    assertEquals("third", logs.get(0).get("desc"));
    assertEquals("alice", logs.get(0).get("user"));
    assertEquals("bob", logs.get(1).get("user"));
    assertEquals(first, logs.get(2).get("commitid"));
    // checkFlag is absent on the newest entry and true on the oldest one.
    assertFalse(logs.get(0).containsKey("checkFlag"));
    assertEquals(true, logs.get(2).get("checkFlag"));
  }

  @Test
  public void logsOfScriptFindTheTestAssetPath()
  {
    // The name scripts/proj/sub/file must resolve to proj/sub/scripts/file in the repository,
    // which only the first two commits touched.
    List<Map<String, Object>> logs = data(utility.getVersionLogs(request("Logs", "scripts", "scripts/proj/sub/file", null, null)));
    assertEquals(2, logs.size());
    assertEquals(second, logs.get(0).get("commitid"));
    assertEquals(first, logs.get(1).get("commitid"));
  }

  @Test
  public void filesOfACommit()
  {
    List<Map<String, Object>> files = data(utility.getVersionLogs(request("Files", null, null, third, null)));
    assertEquals(1, files.size());
    assertEquals("data/users.csv", files.get(0).get("files"));
  }

  @Test
  public void diffOfAChangedFileAgainstACommit() throws Exception
  {
    // An uncommitted edit, so the diff compares the working file with the first commit, where it
    // held v1.
    FileUtils.writeStringToFile(new File(repo, "proj/sub/scripts/file"), "v3\n", StandardCharsets.UTF_8);
    HashMap<String, Object> response = utility.getDiff(request("Diff", "scripts", null, first, "proj/sub/file"));
    assertEquals("success", response.get("status"));
    String diff = (String) response.get("data");
    assertTrue(diff, diff.contains("+++ b/proj/sub/scripts/file"));
    // Output lines come back joined with the platform line separator, not git's newline.
    assertTrue(diff, diff.contains("-v1" + System.lineSeparator() + "+v3"));
  }

  @Test
  public void showGivesFileAndStatusOfACommit()
  {
    List<Map<String, Object>> shown = data(utility.getDiff(request("Show", null, null, second, null)));
    // The second commit modified both files: the data/ entry comes before the proj/ one, each with
    // git's status letter M.
    assertEquals(2, shown.size());
    assertEquals("data/users.csv", shown.get(0).get("file"));
    assertEquals("M", shown.get(0).get("status"));
    assertEquals("proj/sub/scripts/file", shown.get(1).get("file"));
  }

  @Test
  public void revertUndoesACommitAsTheUser() throws Exception
  {
    VersionControlDTO dto = request("Revert", null, null, third, null);
    dto.setMsg("undo alice's third");
    // Reverting the third commit brings users.csv back to its second-commit content. The new
    // commit is authored by the request's userName, with msg as its subject.
    assertEquals("success", utility.getDiff(dto).get("status"));
    assertEquals("a\nb\n", FileUtils.readFileToString(new File(repo, "data/users.csv"), StandardCharsets.UTF_8));
    assertEquals("produser|undo alice's third", git(0, "log", "-1", "--format=%an|%s"));
  }

  @Test
  public void dropDownListsEachFileOfTheCommitsOnce()
  {
    // Both commits touched both files, yet each file appears only once, with label equal to value.
    List<Map<String, Object>> files = data(utility.getModifiedFilesForDropDown(request(null, null, null, first + "," + second, null)));
    assertEquals(2, files.size());
    assertEquals("data/users.csv", files.get(0).get("label"));
    assertEquals("data/users.csv", files.get(0).get("value"));
    assertEquals("proj/sub/scripts/file", files.get(1).get("value"));
  }

  @Test
  public void statusOfUncommittedChanges() throws Exception
  {
    FileUtils.writeStringToFile(new File(repo, "proj/sub/scripts/file"), "v3\n", StandardCharsets.UTF_8);
    FileUtils.writeStringToFile(new File(repo, "data/new.csv"), "n\n", StandardCharsets.UTF_8);
    // A modified tracked file reports M, and an untracked one reports git's ?? code.
    List<Map<String, Object>> changes = data(utility.getModifiedFilesStatus(request(null, null, null, null, null)));
    assertEquals(2, changes.size());
    assertEquals("proj/sub/scripts/file", changes.get(0).get("file"));
    assertEquals("M", changes.get(0).get("status"));
    assertEquals("data/new.csv", changes.get(1).get("file"));
    assertEquals("??", changes.get(1).get("status"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void authorizeCredentialsDecryptsReEncryptsAndAsksTheRepository() throws Exception
  {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // The private key is written in MIME Base64 to match getPrivateKeyByStringKey. The password is
    // encrypted with the public half exactly as decryptText expects.
    File keyFile = new File(work, "webapps/sys/config/.EncryptionKeyPair/.privateKey");
    FileUtils.writeStringToFile(keyFile, Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()), StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
    String password = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
    VersionControlDTO dto = request(null, null, null, null, null);
    // Five space-separated fields: repository path, branch, user, RSA-encrypted password and NA.
    dto.setTestString(repo.getPath() + " main gituser " + password + " NA");

    HashMap<String, Object> response = utility.authorizeCredentials(dto);
    EncryptDecryptText aes = new EncryptDecryptText();
    // The DTO is rewritten with the password decrypted and then AES-encrypted, and the last field
    // AES-encrypted too. The comparison works because AES here gives the same output for the same
    // input.
    assertEquals(repo.getPath() + " main gituser " + aes.encryptPassword("s3cret") + " " + aes.encryptPassword("NA"), dto.getTestString());
    assertEquals("success", response.get("status"));
    String answer = (String) ((Map<String, Object>) response.get("data")).get("response");
    // A line of the form hash, tab, refs/heads/main for the third commit shows that the repository
    // at the given path answered.
    assertTrue(answer, answer.contains(third + "\trefs/heads/main"));
  }

  @Test
  public void versionContentZipsTheFilesAtACommit() throws Exception
  {
    HashMap<String, Object> response = utility.getVersionContent(request(null, null, null, first, "data/users.csv"));
    assertEquals("success", response.get("status"));
    // The zip lands at work/tmp/<commitid>.zip, and its canonical path is returned as filename.
    assertEquals(new File(work, "tmp/" + first + ".zip").getCanonicalPath(), response.get("filename"));
    try (ZipFile zip = new ZipFile((String) response.get("filename")))
    {
      assertEquals("a\n", IOUtils.toString(zip.getInputStream(zip.getEntry("data/users.csv")), StandardCharsets.UTF_8));
      // Only the requested file is packed, not the whole commit tree.
      assertTrue(zip.getEntry("proj/sub/scripts/file") == null);
    }
    String fourth = commit("bob", 1700000300, "fourth", "data/users (old).csv", "o\n");
    // A file name with a space and parentheses must still be handled as one path.
    assertEquals("success", utility.getVersionContent(request(null, null, null, fourth, "data/users (old).csv")).get("status"));
  }

  @Test
  public void versionContentNeedsUserAndCommit()
  {
    VersionControlDTO dto = request(null, null, null, first, "data/users.csv");
    // A userName of only a space counts as missing.
    dto.setUserName(" ");
    assertEquals("Username is mandatory", utility.getVersionContent(dto).get("data"));
    dto = request(null, null, null, "", "data/users.csv");
    HashMap<String, Object> response = utility.getVersionContent(dto);
    assertEquals("fail", response.get("status"));
    assertEquals("Commit ID is mandatory", response.get("data"));
  }

  @Test
  public void unknownCommitFailsAndTheNextCallSucceeds()
  {
    // An id that names no commit fails with data printing as '[ERROR: ...'. The following valid
    // call on the same utility still succeeds.
    HashMap<String, Object> response = utility.getVersionLogs(request("Files", null, null, "0123456789abcdef", null));
    assertEquals("fail", response.get("status"));
    assertTrue(response.toString(), response.get("data").toString().startsWith("[ERROR: "));
    assertEquals(1, data(utility.getVersionLogs(request("Files", null, null, third, null))).size());
  }
}
