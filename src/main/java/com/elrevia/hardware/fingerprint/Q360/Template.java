/*
 * Stores fingerprint template bytes on app-private storage, with one folder per account under a
 * fixed root folder and one file per finger inside it, each file named by the finger number.
 * getTempateList loads the files back into AccountTemplate objects, either for all accounts or for
 * one. setTempateList writes a template, delTempateList removes one, and getFingerLength counts an
 * account's files. Every method builds its paths from the same Context files directory and root
 * folder name.
 */
package com.elrevia.hardware.fingerprint.Q360;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Template {
    /**
     * Result codes returned by getTempateList: ReadError when the root folder cannot be read, and
     * NoTemplate when the caller's list is still empty afterwards.
     */
    enum ErrorCode{
        Success,
        ReadError,
        WriteError,
        NoTemplate,
    }
    private Context context;
    public Template (Context context){
        this.context=context;
    }

    /**
     * Root folder name, relative to context.getFilesDir(). Each subfolder is an account ID, and
     * each file in it holds one finger's template.
     */
    private String SaveTemplatePath="BralaRoTouchTemplate";
    public class TemplateData {
        int fingerNO=-1;
        byte[] data;
        /**
         * The file name is parsed as a decimal finger number. A name such as "x1" makes parseInt
         * throw NumberFormatException, which is not one of the exception types caught in
         * getAccountTemplateList.
         */
        public TemplateData(String fingerNo_String,byte[] filedata){
            fingerNO=Integer.parseInt(fingerNo_String);
            data=filedata;
        }
    }
    public class AccountTemplate{
        String account="";
        List<TemplateData> tempatelist=new ArrayList<TemplateData>();
    }
    /**
     * Builds one AccountTemplate from a folder and appends it to list. Entries that are not
     * directories are ignored. A file that fails to open or read is logged and skipped, and the
     * remaining files are still read.
     */
    void getAccountTemplateList(File parent, List<AccountTemplate> list){
        byte[] data;
        if(parent.isDirectory()) {
            AccountTemplate p=new AccountTemplate();
            p.account = parent.getName();
            File [] listfiles=parent.listFiles();
            for (File file :listfiles) {
                DataInputStream Disread = null;
                try {
                    // The buffer is sized from the file length, so readFully reads the whole file.
                    data = new byte[(int) file.length()];
                    Disread = new DataInputStream(new FileInputStream(file));
                    Disread.readFully(data);
                    TemplateData newData=new TemplateData(file.getName(),data);
                    p.tempatelist.add(newData);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (null != Disread) {
                            Disread.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The account is added even when no file could be read, so an empty folder still
            // yields an entry with an empty tempatelist.
            list.add(p);
        }
    }
    /**
     * With a null or empty accountID, every account folder is loaded. Otherwise only the folder
     * named accountID is loaded; for example, "7" holding files "1" and "2" gives one
     * AccountTemplate with two TemplateData. Results are appended to the caller's list, which is
     * never cleared.
     */
    public ErrorCode getTempateList(String accountID,List<AccountTemplate> list){
        File f = new File(context.getFilesDir(),SaveTemplatePath);
        // The root is created first, so listFiles on the first run sees an existing directory.
        f.mkdirs();
        if (accountID==null || accountID.isEmpty()){
            if(f.canRead()==true) {
                File[] subfiles = f.listFiles();
                for (File file : subfiles) {
                    getAccountTemplateList(file,list);
                }
            }else return ErrorCode.ReadError;

        }else{
            if(f.canRead()==true) {
                File[] subfiles = f.listFiles();
                for (File file : subfiles) {
                    if(file.isDirectory()) {
                        if (file.getName().equals(accountID)) {
                            getAccountTemplateList(file,list);
                            // Folder names are unique within one directory, so the search stops at
                            // the first match.
                            break;
                        }
                    }
                }
            }else return ErrorCode.ReadError;
        }
        // The check uses the caller's list, so a list that was non-empty on entry reports Success
        // even if nothing was found.
        if(!list.isEmpty()){
            return  ErrorCode.Success;
        }else{
            return  ErrorCode.NoTemplate;
        }
    }
    /**
     * Writes the template to root/accountID/fingerNO. FileOutputStream replaces any earlier
     * content. Failures are only printed, and the caller gets no result.
     */
    public void setTempateList(final String accountID,final int fingerNO,final byte [] template){
        File f = new File(context.getFilesDir(),SaveTemplatePath + File.separator + accountID); //accountID
        f.mkdirs();
        File file = new File(f.getAbsolutePath(), String.valueOf(fingerNO)); // fingerno
        if(file.exists()==false){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        DataOutputStream Dosw = null;
        try {
            Dosw = new DataOutputStream(new FileOutputStream(file));
            Dosw.write(template);
            Dosw.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (null!=Dosw) {
                    Dosw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 for a null or empty AccountID. Otherwise it returns the number of regular files
     * in that account's folder, for example 2 for files "1" and "3". The result is 0 for a new or
     * unreadable folder, because mkdirs creates the folder when it is missing.
     */
    public int getFingerLength(String AccountID){
        int count= -1 ;
        if (AccountID!=null && !AccountID.isEmpty()){
            File f = new File(context.getFilesDir(),SaveTemplatePath + File.separator + AccountID); //accountID
            f.mkdirs();
            count=0;
            if(f.canRead()) {
                File[] fingerfiles = f.listFiles();
                for (File file :fingerfiles){
                    if(file.isFile()) count++;
                }
            }
        }
        return count;
    }
    /**
     * Deletes the file named fingerNO in the folder named accountID. Nothing happens if either is
     * absent, and the account folder is kept even when it becomes empty.
     */
    public void delTempateList(final String accountID,final int fingerNO){
        File f = new File(context.getFilesDir(),SaveTemplatePath);
        f.mkdirs();
        File[] subfiles= f.listFiles();
        for(File accountfolder:subfiles) {
            if(accountfolder.isDirectory()) {
                if (accountfolder.getName().equals(accountID)){    // account folder
                    File[] fingerlist =  accountfolder.listFiles();
                    for (File fingerfile : fingerlist ){
                        if (fingerfile.isFile()) {
                            // Names are compared as strings, so a file named "01" does not match
                            // fingerNO 1.
                            if (fingerfile.getName().equals(String.valueOf(fingerNO))){
                                fingerfile.delete();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

}
