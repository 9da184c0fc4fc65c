/*
 * Bit flags that name the runtime type of a monitored instance, one distinct bit per type from bit
 * 0 to bit 7, so several types can be held in one int with OR and tested with AND.
 */
package pac1.Bean.monitors.constants;

public interface TopoConstants 
{
  public static final int CAV_INSTANCE_TYPE_JAVA         = 1<<0; //JAVA: 0x01, To define if it is JAVA instance
  public static final int CAV_INSTANCE_TYPE_DOTNET       = 1<<1; //DOT.NET : 0x02, To define if it is DOT.NET instance
  public static final int CAV_INSTANCE_TYPE_NODEJS       = 1<<2; //Node Js: 0x04, To define if it is Node JS instance
  public static final int CAV_INSTANCE_TYPE_GO           = 1<<3; //GO: 0x08, To define if it is GO instance
  public static final int CAV_INSTANCE_TYPE_PYTHON       = 1<<4; //Python: 0x10, To define if it is Python instance
  public static final int CAV_INSTANCE_TYPE_PHP          = 1<<5; //PHP: 0x20, To define if it is PHP instance
  public static final int CAV_INSTANCE_TYPE_DOTNETC      = 1<<6;  //0x40; To define if it is DotNetCore instance
  /**
   * UNKNOWN takes the highest bit, so any mask of these flags fits in 0x00 to 0xFF.
   */
  public static final int CAV_INSTANCE_TYPE_UNKNOWN      = 1<<7;  //0x80 To define if it is Unknown instance
}
