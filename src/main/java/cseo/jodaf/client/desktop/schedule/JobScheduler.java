/*
 * Queues file-system instructions in a text file under the JODAF directory and carries them out
 * later. scheduleJob appends one line per call; followScheduledInstructions reads the whole file,
 * deletes it, then runs each line in order. Two line forms are acted on: DeleteDirectory: followed
 * by a path, and RenameWorkspace: followed by three semicolon-separated fields. Any other line is
 * ignored.
 */
package cseo.jodaf.client.desktop.schedule;

import cseo.jodaf.client.JODAF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

public class JobScheduler
{
    JODAF jodaf;
    
    boolean scheduleFileExists = false;

    public JobScheduler(JODAF jodaf)
    {
        this.jodaf = jodaf;
    }
    
    public void scheduleJob(String scheduleJob)
    {
        // The newline terminator keeps each job on its own line, which is how the reader splits
        // them.
        scheduleJob += "\n";

        try
        {
            File file = new File(jodaf.jodaf_directory + "scheduled_instructions.txt");
            // Opened in append mode, so jobs queued earlier stay in the file.
            FileOutputStream fileOutput = new FileOutputStream(file, true);
            fileOutput.write(scheduleJob.getBytes());
            fileOutput.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void followScheduledInstructions()
    {
        File file = new File(jodaf.jodaf_directory + "scheduled_instructions.txt");

        if (file.exists() == false)
        {
            return;
        }

        String contents = null;
        try
        {
            FileInputStream fileInput = new FileInputStream(file);
            // The buffer is sized from the file length and filled with a single read call.
            byte [] b = new byte[ (int) file.length() ];
            fileInput.read(b);
            fileInput.close();
            contents = new String(b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The file is deleted before any instruction runs, so each queued line is attempted at
        // most once even if it fails.
        file.delete();        


        if (contents == null)
        {
            return;
        }

        // Blank lines are skipped, since StringTokenizer drops empty tokens.
        StringTokenizer tok = new StringTokenizer(contents, "\n");
        while (tok.hasMoreTokens())
        {
            String token = tok.nextToken();

            if (token.startsWith("DeleteDirectory:"))
            {
                // 16 is the length of the DeleteDirectory: prefix, leaving just the path.
                String dir = token.substring(16);
                try
                {
                    File directory = new File(dir);
                    deleteDir(directory);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }                
            }
            else if (token.startsWith("RenameWorkspace:"))
            {
                // 16 is also the length of RenameWorkspace:. The remainder is user_dir;from;to,
                // for example base/;old;new, and user_dir needs a trailing separator because the
                // names are concatenated straight onto it.
                String args = token.substring(16);
                try
                {
                    // A missing semicolon makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException, which the catch below prints.
                    int semicolon1 = args.indexOf(";");
                    String user_dir = args.substring(0, semicolon1).trim();
                    
                    int semicolon2 = args.indexOf(";", semicolon1+1);                    
                    String from = args.substring(semicolon1+1, semicolon2).trim();                                        

                    String to = args.substring(semicolon2+1).trim();

                    // With base/;old;new this renames base/old/old.xml to base/old/new.xml, then
                    // base/old to base/new; the file goes first because its path still uses the
                    // old directory name.
                    File xml_file = new File(user_dir + from + "/"  + from + ".xml");
                    File f = new File(user_dir + from + "/"  + to + ".xml");
                    xml_file.renameTo(f);

                    File directory = new File(user_dir + from);
                    File fDir = new File(user_dir + to);
                    directory.renameTo(fDir);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Depth-first removal: children are deleted before their directory, and the first failure
     * stops the walk and returns false, leaving the rest in place. A plain file is simply deleted.
     */
    private boolean deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

        return dir.delete();
    }  
    
}
