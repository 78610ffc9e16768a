/*
 * A mutable holder for a file to upload together with a name, a file name and a MIME type. Every
 * field starts as null and can only be set through its setter, with no checks.
 */
package common.http;

import java.io.File;

public class UploadFile {

    private File file;

    private String name;

    private String fileName;

    private String mimeType;

    public void setFile(File file){
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
