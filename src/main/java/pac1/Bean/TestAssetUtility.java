/*
 * Builds the test-asset folder path under the work directory by plain string joining.
 */
package pac1.Bean;

public class TestAssetUtility
{
  // The folder of a project/sub-project's test assets, inside the repository WORK_PATH/workspace/USER/PROFILE
  public static String getTAPath(String userName, String profile, String project, String subProject)
  {
    // ('admin','default','p','s') gives WORK/workspace/admin/default/p/s/, always with a trailing
    // slash.
    return Config.getWorkPath() + "/workspace/" + userName + "/" + profile + "/" + project + "/" + subProject + "/";
  }
}
