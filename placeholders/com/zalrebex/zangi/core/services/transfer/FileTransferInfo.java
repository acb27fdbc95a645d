// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.transfer;

public class FileTransferInfo {
    public void setFile(java.io.File file) { }
    public void setBucket(String bucket) { }
    public void setFolder(String folder) { }
    public void setKey(String key) { }
    public void setRemotePath(String remotePath) { }
}
