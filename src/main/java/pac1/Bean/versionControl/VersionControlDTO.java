/*
 * Mutable request carrier whose fields are all Strings set and read through plain accessors.
 * Callers such as the tests fill only the fields one operation needs and leave the rest null.
 */
package pac1.Bean.versionControl;

public class VersionControlDTO
{
  /**
   * Operation selector; the tests send Logs, Files, Diff, Show or Revert.
   */
  private String callFor;
  /**
   * Kind of asset, such as datafile or scripts.
   */
  private String callFrom;
  private String name;
  private String userName;
  private String activeProfile;
  private String productType;
  /**
   * One commit id, or several joined by commas for the drop-down list.
   */
  private String commitid;
  private String msg;
  private String files;
  /**
   * Space-separated credential fields. authorizeCredentials rewrites it in place with its last two
   * fields AES-encrypted.
   */
  private String testString;

  public String getCallFor()
  {
    return callFor;
  }

  public void setCallFor(String callFor)
  {
    this.callFor = callFor;
  }

  public String getCallFrom()
  {
    return callFrom;
  }

  public void setCallFrom(String callFrom)
  {
    this.callFrom = callFrom;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getActiveProfile()
  {
    return activeProfile;
  }

  public void setActiveProfile(String activeProfile)
  {
    this.activeProfile = activeProfile;
  }

  public String getProductType()
  {
    return productType;
  }

  public void setProductType(String productType)
  {
    this.productType = productType;
  }

  public String getCommitid()
  {
    return commitid;
  }

  public void setCommitid(String commitid)
  {
    this.commitid = commitid;
  }

  public String getMsg()
  {
    return msg;
  }

  public void setMsg(String msg)
  {
    this.msg = msg;
  }

  public String getFiles()
  {
    return files;
  }

  public void setFiles(String files)
  {
    this.files = files;
  }

  public String getTestString()
  {
    return testString;
  }

  public void setTestString(String testString)
  {
    this.testString = testString;
  }
}
