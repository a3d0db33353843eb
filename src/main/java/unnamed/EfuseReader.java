/*
 * Reads a device id from the first line of the efuse userdata file in sysfs. It returns an empty
 * string if the file is missing or cannot be read.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EfuseReader
{
    private static String efusePath = "/sys/class/efuse/userdata";
    private static int idLength = 29;
    
    public static String getDeviceId()
    {
        String deviceId = "";
        if(new File(efusePath).exists())
        {    
            try
            {
                InputStream ins = new FileInputStream(efusePath);
                InputStreamReader reader = new InputStreamReader(ins);
                BufferedReader buffer = new BufferedReader(reader);
                String s = buffer.readLine();
                buffer.close();
                ins.close();
                // Keeps the 16 characters at indexes 1 through 16. A line shorter than 17
                // characters, or a null line from an empty file, throws an exception, which is
                // caught, and the method returns "".
                deviceId += s.substring(1, 17);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        } else
        {
            System.out.println("Can't open /sys/class/efuse/userdata");
        }
        return deviceId;
    }
}
