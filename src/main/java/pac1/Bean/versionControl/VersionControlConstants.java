package pac1.Bean.versionControl;

/**
 * Declares no constants or methods, so implementing it adds nothing.
 */
public interface VersionControlConstants
{
}
