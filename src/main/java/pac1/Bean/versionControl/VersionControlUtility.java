/*
 * Turns version-control requests carried by a VersionControlDTO into argument arrays for the
 * external command nsu_git_service_ex, runs it through executeGITCmds, and packs the result into a
 * HashMap whose "status" is "success" or "fail" next to a "data" entry. executeGITCmds records how
 * each run went in the shared execFlag field, which every public method reads right after the call
 * and sets back to 0 before returning on failure, so overlapping calls on one instance would read
 * each other's flag. Output lines become JSON objects through createJSONObject, whose field layout
 * depends on the callFor mode. Every workspace argument (-w) is user/profile, with the user
 * produser replaced by admin.
 */
package pac1.Bean.versionControl;

import java.io.File;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.AsymmetricEncryption;
import pac1.Bean.Config;
import pac1.Bean.EncryptDecryptText;
import pac1.Bean.GitExec;
import pac1.Bean.Log;
import pac1.Bean.TestAssetUtility;
import pac1.Bean.rptUtilsBean;

public class VersionControlUtility implements VersionControlConstants
{

  private String className = "ScenVuserUtility";
 /**
  * Starts as the configured work path, but getVersionLogs overwrites it with the reordered file
  * path for non-datafile log requests, so its value depends on earlier calls.
  */
 private String workPath = Config.getWorkPath()+"/";

  /**
   * The same command name goes to GitExec on every call; operations differ only in their option
   * arrays.
   */
  private String cmd = "nsu_git_service_ex";

  // 0 = ok, 1 = command returned nothing, 2 = command reported an error (its output begins with ERROR)
  private int execFlag = 0;

  /**
   * Fetches commit history: for callFor Logs the history of one file (-f), otherwise the entry for
   * a single commit (-i); each output line that parses to a non-empty object becomes one array
   * entry.
   */
  public HashMap<String, Object> getVersionLogs(VersionControlDTO versionControlDTO)
  {
    JSONArray logJsonArray = new JSONArray();
    HashMap<String, Object> responseJsonObject = new HashMap<>();

    try
    {
      String options[];
      String files = "";
      Vector<String> output;
      int count = 0;
      String callFor=versionControlDTO.getCallFor();
      String productType = versionControlDTO.getProductType();
      // Only the exact string Logs selects per-file history; any other value is also handed to
      // createJSONObject as the parse mode, so it must be a mode that method knows or every line
      // is dropped as empty.
      if(callFor.equals("Logs"))
      {        
        if(versionControlDTO.getCallFrom().equals("datafile"))
        {
          files = versionControlDTO.getName();
          options = new String[] {"-n", productType, "-o", "LOG", "-f", files, "-w", (versionControlDTO.getUserName().equals("produser")? "admin" : versionControlDTO.getUserName()) + "/" + versionControlDTO.getActiveProfile()};
        }
        else
        {
          // Non-datafile names need at least four slash-separated parts, reordered as 1/2/0/3; for
          // example a/b/c/d becomes b/c/a/d. Fewer parts throw ArrayIndexOutOfBoundsException,
          // which the catch below turns into a fail.
          String namefile[] = versionControlDTO.getName().split("\\/");
          workPath = namefile[1]+"/"+namefile[2]+"/"+namefile[0]+"/"+namefile[3];
          files = workPath;
          options = new String[] {"-n", productType, "-o", "LOG", "-f", files, "-w", (versionControlDTO.getUserName().equals("produser")? "admin" : versionControlDTO.getUserName()) + "/" + versionControlDTO.getActiveProfile()};
        }
      }
      else
      {
        options = new String[] {"-n", productType, "-o", "LOG", "-i", versionControlDTO.getCommitid(), "-w", (versionControlDTO.getUserName().equals("produser")? "admin" : versionControlDTO.getUserName()) + "/" + versionControlDTO.getActiveProfile()};
      }

      output = executeGITCmds(options);

      // Both failure branches reset execFlag so the next call on this instance starts from 0, and
      // return before any parsing.
      if(execFlag == 1)
      {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getDiff", "", "", "Error in excuting nsi_git_service.sh.");
        responseJsonObject.put("data", "");
        execFlag = 0;
        return responseJsonObject;
      }
      else if(execFlag == 2)
      {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getDiff", "", "", output.toString());
        // In the ERROR case the raw output lines are returned as data so the caller can show the
        // command's message.
        responseJsonObject.put("data", output);
        execFlag = 0;
        return responseJsonObject;
      }
      else
      {
        for (int i = 0; i < output.size(); i++)
        {
          String data = output.get(i);
          JSONObject logField = new JSONObject();
          createJSONObject(data,logField,callFor);
          if(!logField.isEmpty())
          {
            // checkFlag follows the position in output, not in the array: if the last line parses
            // empty, no entry gets the flag.
            if(i == output.size()-1)
            {
              logField.put("checkFlag", true);
            }
            logJsonArray.add(count, logField);
            count++;
          }
        }
      }

      responseJsonObject.put("status", "success");
      responseJsonObject.put("data", logJsonArray);

    }
    catch (Exception e)
    {
      e.printStackTrace();
      responseJsonObject.put("status", "fail");
      responseJsonObject.put("data", "Exception: " + e.getMessage());
    }

    return responseJsonObject;
  }

  /**
   * Runs REVERT, SHOW or DIFF depending on callFor and returns either the raw output joined with
   * line separators or, for Show, one file/status object per line.
   */
  public HashMap<String, Object> getDiff(VersionControlDTO versionControlDTO)
  {
    StringBuffer diffData = new StringBuffer();
    HashMap<String, Object> responseJsonObject = new HashMap<>();
    try
    {
      String options[] = null;
      String file = "";
      String callFor = versionControlDTO.getCallFor();
      if(callFor.equals("Revert"))
      {
        options = new String[] {"-n", versionControlDTO.getProductType(), "-o", "REVERT", "-i", versionControlDTO.getCommitid(), "-U", versionControlDTO.getUserName(), "-m", versionControlDTO.getMsg(), "-w", (versionControlDTO.getUserName().equals("produser")? "admin" : versionControlDTO.getUserName()) + "/" + versionControlDTO.getActiveProfile()};
      }
      else if(callFor.equals("Show"))
      {
        options = new String[] {"-n", versionControlDTO.getProductType(), "-o", "SHOW", "-i", versionControlDTO.getCommitid(), "-U", versionControlDTO.getUserName(), "-w", (versionControlDTO.getUserName().equals("produser")?"admin" : versionControlDTO.getUserName()) + "/" +versionControlDTO.getActiveProfile()};
      }
      else if(callFor.equals("DiffForDevMode") || callFor.equals("Diff"))
      {
        // getFiles is a comma-separated list of three-part paths p0/p1/name; each becomes
        // TestAssetUtility.getTAPath(user, profile, p0, p1) followed by callFrom, a slash and
        // name, and the results are joined again with commas for -f.
        String filePaths[] = versionControlDTO.getFiles().split(",");
        for (int i = 0; i < filePaths.length; i++)
        {
          String [] pathParts = filePaths[i].split("/");
          if (i > 0)
            file = file + ",";
          file += TestAssetUtility.getTAPath((versionControlDTO.getUserName().equals("produser")? "admin" : versionControlDTO.getUserName()), versionControlDTO.getActiveProfile(), pathParts[0], pathParts[1]) + versionControlDTO.getCallFrom() + "/" + pathParts[2];
        }
        options = new String[] {"-n", versionControlDTO.getProductType(), "-o", "DIFF", "-i", versionControlDTO.getCommitid(), "-f", file, "-w", (versionControlDTO.getUserName().equals("produser")?"admin" : versionControlDTO.getUserName()) + "/" + versionControlDTO.getActiveProfile()};
      }

      Vector<String> output = executeGITCmds(options);

      if(execFlag == 1)
      {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getDiff", "", "", "Error in excuting nsi_git_service.sh.");
        responseJsonObject.put("data", "");
        execFlag = 0;
        return responseJsonObject;
      }
      else if(execFlag == 2)
      {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getDiff", "", "", output.toString());
      }

      JSONArray diffJsonArray = new JSONArray();

      // Show output is parsed as file|status lines; Revert and Diff output is kept as plain text.
      if(!callFor.equals("Show"))
      {
        for (int i = 0; i < output.size(); i++)
        {
          String data = output.get(i);
          diffData.append(data);
          diffData.append(System.lineSeparator());
        }
      }
      else
      {
        for (int i = 0; i < output.size(); i++)
        {
          String data = output.get(i);
          JSONObject logField = new JSONObject();
          createJSONObject(data,logField,callFor);
          diffJsonArray.add(logField);
        }
      }

      // success is set only when the command ran cleanly; after an ERROR the fail written above
      // stays in place.
      if(execFlag == 0)
      {
        responseJsonObject.put("status", "success");
      }
      else if(execFlag == 2)
      {
        execFlag = 0;
      }

      if(!callFor.equals("Show"))
      {
        responseJsonObject.put("data", diffData.toString());
      }
      else
      {
        responseJsonObject.put("data", diffJsonArray);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
      responseJsonObject.put("status", "fail");
      responseJsonObject.put("data", "Exception: " + e.getMessage());
    }

    return responseJsonObject;
  }
  
  /**
   * Collects the files touched by each comma-separated commit id by running LOG once per id,
   * offering each path as a label/value pair; the HashSet is shared across all ids, so a path
   * reported by several commits appears once.
   */
  public HashMap<String, Object> getModifiedFilesForDropDown(VersionControlDTO versionControlDTO)
  {
    JSONArray data = new JSONArray();
    HashMap<String, Object> responseJsonObject = new HashMap<>();
    
    try
    {
      String options[];
      String commitids[] = versionControlDTO.getCommitid().split(",");
      Vector<String> output;
      
      HashSet<String> hs = new HashSet<>();
      
      // The first failing commit id ends the whole request; entries gathered for earlier ids are
      // not returned.
      for(int i = 0; i < commitids.length; i++)
      {
        options = new String[] {"-n", versionControlDTO.getProductType(), "-o", "LOG", "-i", commitids[i], "-w", (versionControlDTO.getUserName().equals("produser")?"admin" : versionControlDTO.getUserName()) + "/" +versionControlDTO.getActiveProfile()};
        output = executeGITCmds(options);
       
        if(execFlag == 1)
        {
          responseJsonObject.put("status", "fail");
          Log.errorLog(className, "getDiff", "", "", "Error in excuting nsi_git_service.sh.");
          responseJsonObject.put("data", "");
          execFlag = 0;
          return responseJsonObject;
        }
        else if(execFlag == 2)
        {
          responseJsonObject.put("status", "fail");
          Log.errorLog(className, "getDiff", "", "", output.toString());
          responseJsonObject.put("data", output);
          execFlag = 0;
          return responseJsonObject;
        }
        else
        {
          int count = 0;
          for(int j = 0; j < output.size(); j++)
          {
            JSONObject logField = new JSONObject();
            // A line already seen leaves logField empty, so the isEmpty check below skips it.
            if(hs.add(output.get(j)))
            {
              createJSONObject(output.get(j), logField, "FilesForDropDown");
            }
            if(!logField.isEmpty())
            {
              data.add(count, logField);
              count++;
            }
            
          }
        }
      }
      
      responseJsonObject.put("status", "success");
      responseJsonObject.put("data", data);
      
    }catch(Exception e)
    {
      e.printStackTrace();
      responseJsonObject.put("status", "fail");
      responseJsonObject.put("data", "Exception: " + e.getMessage());
    }
    return responseJsonObject;
  }
  
  /**
   * Runs SHOW without a commit id and returns one file/status object per distinct output line;
   * identical repeated lines are reported once.
   */
  public HashMap<String, Object> getModifiedFilesStatus(VersionControlDTO versionControlDTO)
  {
    JSONArray data = new JSONArray();
    HashMap<String, Object> responseJsonObject = new HashMap<>();
    try
    {
      String options[];
      Vector<String> output;
      options = new String[] {"-n", versionControlDTO.getProductType(), "-o", "SHOW", "-w", (versionControlDTO.getUserName().equals("produser")?"admin" : versionControlDTO.getUserName()) + "/" +versionControlDTO.getActiveProfile()};
      output = executeGITCmds(options);
      
      HashSet<String> hs = new HashSet<>();
      if(execFlag == 1)
      {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getModifiedFilesStatus", "", "", "Error in excuting nsi_git_service.sh.");
        responseJsonObject.put("data", "");
        execFlag = 0;
        return responseJsonObject;
      }
      else if(execFlag == 2)
      {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getModifiedFilesStatus", "", "", output.toString());
        responseJsonObject.put("data", output);
        execFlag = 0;
        return responseJsonObject;
      }
      
      int count = 0;
      
      for(int i = 0; i < output.size(); i++)
      {
        JSONObject logField = new JSONObject();
        String  obj = output.get(i);
        if(hs.add(obj))
        {
          createJSONObject(obj, logField , "Show");
        }
        if(!logField.isEmpty())
        {
          data.add(count, logField);
          count++;
        }
      }
      
      responseJsonObject.put("status", "success");
      responseJsonObject.put("data", data);
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      responseJsonObject.put("status", "fail");
      responseJsonObject.put("data", "Exception: " + e.getMessage());
    }
    return responseJsonObject;
  }

  /**
   * Fills logField in place according to callFor; an unknown mode leaves it empty, which callers
   * use to skip the line. Logs lines are date|commitid|desc with an optional |user, the date in
   * seconds scaled to milliseconds: 1600|ab12|fix gives dt 1600000, commitid ab12, desc fix and
   * user produser. A non-numeric date throws NumberFormatException up to the caller's catch.
   */
  private void createJSONObject(String data, JSONObject logField, String callFor) throws Exception
  {
    String dataSplit[] = null;
    if(callFor.equals("Logs"))
    {
      dataSplit = rptUtilsBean.split(data, "|");
      logField.put("dt", Long.parseLong(dataSplit[0])*1000);
      logField.put("commitid", dataSplit[1]);
      logField.put("desc", dataSplit[2]);
      if(dataSplit.length > 3)
        logField.put("user", dataSplit[3]);
      else
        logField.put("user", "produser");
    }
    else if(callFor.equals("Files"))
    {
      logField.put("files", data);
    }
    else if(callFor.equals("FilesForDropDown"))
    {
      logField.put("label", data);
      logField.put("value", data);
    }
    else if(callFor.equals("Show"))
    {
      // Show lines need at least file|status; fewer fields throw and fail the whole request.
      dataSplit = rptUtilsBean.split(data, "|");
      logField.put("file", dataSplit[0]);
      logField.put("status", dataSplit[1]);
    }
  }

  /**
   * Resets execFlag, runs the command and sorts the result: non-null output that is empty or whose
   * first line does not start with ERROR leaves the flag at 0; null output gives flag 1 and a
   * one-line placeholder; anything else gives flag 2 with the output returned unchanged. Only the
   * first line is checked.
   */
  public Vector<String> executeGITCmds(String... options)
  {
    Vector<String> output = new Vector<>();
    execFlag = 0;
    try
    {
      Log.debugLogAlways(className, "getGIT_VersionLogs", "", "", "cmd = " + cmd + " , args = " + Arrays.toString(options));
      GitExec gitExec = new GitExec();
      output = gitExec.executeCommand(cmd, options);
      if(output != null && (output.isEmpty() || !output.get(0).startsWith("ERROR")))
      {
       return output;
      }
      else if(output == null)
      {
        execFlag = 1;
        Log.errorLog(className, "getDiff", "", "", "Error in excuting nsi_git_service.sh.");
        output = new Vector<>();
        output.add("ERROR in getting GIT logs.");
      }
      else
      {
        Log.errorLog(className, "getDiff", "", "", output.toString());
        execFlag = 2;
      }
    }
    catch(Exception e)
    {
      // An exception here is only printed: execFlag stays 0, so callers treat whatever output
      // holds, possibly empty, as a clean run.
      e.printStackTrace();
    }
    return output;
  }
  
  /**
   * Tests repository credentials: the space-separated test string carries a password at index 3
   * and an access token at index 4, which are decrypted with the private key under the work path's
   * config directory when that key exists, encrypted with EncryptDecryptText and sent as the -m
   * argument of a TEST run. Fewer than five fields throw and return fail.
   */
  public HashMap<String, Object> authorizeCredentials(VersionControlDTO versionControlDTO)
  {
    HashMap<String, Object> responseJsonObject = new HashMap<>();
    try
    {
      String[] gitArgs = versionControlDTO.getTestString().split(" "); 
      String oldPass = gitArgs[3];
      String oldPat = gitArgs[4];
      String encryptionKeyPath = Config.getWorkPath() + "/webapps/sys/config/" + ".EncryptionKeyPair";
      File file = new File(encryptionKeyPath);
      File key = new File(encryptionKeyPath+"/"+".privateKey");
      String privateKeyString = null;
      if (file.exists() && key.exists())
      {
        privateKeyString = FileUtils.readFileToString(key);
      }
      // Without a readable key the two fields are not decrypted and go to the encryption step as
      // received.
      if (privateKeyString == null || privateKeyString.length() == 0)
      {
        Log.errorLog(className, "authorizeCredentials", "", "", "Private Keys not available. Ignoring Decrpytion. encryptionKeyPath = " + encryptionKeyPath);
      }
      else
      {
        Log.debugLogAlways(className, "authorizeCredentials", "", "", "Private key found, decrypting credentials.");
        AsymmetricEncryption ae = new AsymmetricEncryption();
        PrivateKey privateKey = ae.getPrivateKeyByStringKey(privateKeyString);
        // The literal NA marks a field that was not supplied and is never decrypted.
        if(!oldPass.equals("NA"))
          oldPass = ae.decryptText(oldPass, privateKey);
        if(!oldPat.equals("NA"))
          oldPat = ae.decryptText(oldPat, privateKey);
        Log.debugLogAlways(className, "authorizeCredentials", "", "", "Credentials decrypted.");
      }

      // Re-encrypt the decrypted password and token before passing them on
      gitArgs[3] = oldPass;
      gitArgs[4] = oldPat;

      EncryptDecryptText encryptDecryptText = new EncryptDecryptText();
      gitArgs[3] = encryptDecryptText.encryptPassword(gitArgs[3]);
      gitArgs[4] = encryptDecryptText.encryptPassword(gitArgs[4]);
      versionControlDTO.setTestString(rptUtilsBean.strArrayToStr(gitArgs, " "));
      
      
      Log.debugLogAlways(className, "authorizeCredentials", "", "", "Test String = "+versionControlDTO.getTestString());
      String options[] = {"-o", "TEST", "-n", versionControlDTO.getProductType(), "-u", versionControlDTO.getUserName(), "-m", versionControlDTO.getTestString(), "-w", (versionControlDTO.getUserName().equals("produser")?"admin" : versionControlDTO.getUserName()) + "/" +versionControlDTO.getActiveProfile()};
      Vector<String> output = executeGITCmds(options);
      
      JSONObject data = new JSONObject();
      StringBuffer out = new StringBuffer();
      
      for(int i = 0; i < output.size(); i++)
      {
        out.append(output.get(i) + System.lineSeparator());
      }
      
      data.put("response", out.toString());
      
      // The full output is returned either way; only the status reflects execFlag, which this
      // method leaves for the next executeGITCmds call to reset.
      responseJsonObject.put("status", execFlag == 0 ? "success" : "fail");
      responseJsonObject.put("data", data);
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      responseJsonObject.put("status", "fail");
      responseJsonObject.put("data", "Exception: " + e.getMessage());
    }
    return responseJsonObject;
  }

	/**
	 * Asks the command for the content of the listed files at one commit (GET_CONTENT) after
	 * checking the DTO and its user, commit id and files; every reply has a filename key, empty
	 * unless the command reports success.
	 */
	public HashMap<String, Object> getVersionContent(VersionControlDTO versionControlDTO) 
	{
    HashMap<String, Object> responseJsonObject = new HashMap<>();
		try {
			 if(versionControlDTO == null) {
				  responseJsonObject.put("status", "fail");
				  responseJsonObject.put("filename", "");
				  responseJsonObject.put("data", "VersionControlDTO cannot be null");
		      Log.errorLog(className, "getVersionContent", "", "", "VersionControlDTO is null");
		      return responseJsonObject;
		    }
			 
			 if(versionControlDTO.getUserName() == null || versionControlDTO.getUserName().trim().isEmpty()) {
				  responseJsonObject.put("status", "fail");
				  responseJsonObject.put("filename", "");
				  responseJsonObject.put("data", "Username is mandatory");
		      Log.errorLog(className, "getVersionContent", "", "", "Username is null or empty");
		      return responseJsonObject;
		    }
			 
			 if(versionControlDTO.getCommitid() == null || versionControlDTO.getCommitid().trim().isEmpty()) {
				  responseJsonObject.put("status", "fail");
				  responseJsonObject.put("filename", "");
				  responseJsonObject.put("data", "Commit ID is mandatory");
		      Log.errorLog(className, "getVersionContent", "", "", "Commit ID is null or empty");
		      return responseJsonObject;
		    }
			 
			 if(versionControlDTO.getFiles() == null || versionControlDTO.getFiles().trim().isEmpty()) {
				  responseJsonObject.put("status", "fail");
				  responseJsonObject.put("filename", "");
				  responseJsonObject.put("data", "Files parameter is mandatory");
		      Log.errorLog(className, "getVersionContent", "", "", "Files parameter is null or empty");
		      return responseJsonObject;
		    }
			 
			String activeProfile = versionControlDTO.getActiveProfile();
			String userName = versionControlDTO.getUserName().equals("produser") ? "admin" : versionControlDTO.getUserName();
    	String userProfile = userName + "/" + activeProfile;
    	
    	// No -n product type is sent for this operation, and -d carries the files string
    	// unchanged.
    	String options[] = {"-o", "GET_CONTENT", "-w", userProfile, 
                      "-i", versionControlDTO.getCommitid(), 
                      "-d", versionControlDTO.getFiles()};
    	
    	Log.debugLogAlways(className, "getVersionContent", "", "", 
          "Executing command with args: " + Arrays.toString(options));
    	
    	Vector<String> output = executeGITCmds(options);
    	
    	if(execFlag == 1) {
      	responseJsonObject.put("status", "fail");
    		Log.errorLog(className, "getVersionContent", "", "", 
              "Error in executing nsu_git_service_ex.");
    		responseJsonObject.put("data", "Internal Error");
        execFlag = 0;
        return responseJsonObject;
      }
    	else if(execFlag == 2) {
        responseJsonObject.put("status", "fail");
        Log.errorLog(className, "getVersionContent", "", "", output.toString());
        responseJsonObject.put("data", output);
    	  execFlag = 0;
    	  return responseJsonObject;
    	}
    	
    	String filename = "";
    	String status = "";
    	// Lines are matched case-insensitively on the prefixes status: and zip file:, keeping the
    	// trimmed text after the first colon; a later matching line overwrites an earlier one. For
    	// example Zip File: out.zip sets filename to out.zip.
    	for (String line: output) {
    		if(line.toLowerCase().startsWith("status:")) {
    			status = line.substring(line.indexOf(":") + 1).trim();
    		} else if(line.toLowerCase().startsWith("zip file:")) {
    			filename = line.substring(line.indexOf(":") + 1).trim();
    		} 
    	}
    	
    	// The status value is compared case-sensitively, so Success counts as fail.
    	if(status.equals("success")) {
    		responseJsonObject.put("status", "success");
    	  responseJsonObject.put("filename", filename);
    	} else {
    	  responseJsonObject.put("status", "fail");
    	  responseJsonObject.put("filename", "");
    	}
    	
    	// Raw output is always attached so the caller can show the command's messages.
    	responseJsonObject.put("data", output);
		} catch(Exception e) {
	    Log.errorLog(className, "getVersionContent", "", "", 
	          "Exception occurred: " + e.getMessage());
	    e.printStackTrace();
	    responseJsonObject.put("status", "fail");
	    responseJsonObject.put("filename", "");
	    responseJsonObject.put("data", "Exception: " + e.getMessage());
		}
		
		return responseJsonObject;
	}
}
