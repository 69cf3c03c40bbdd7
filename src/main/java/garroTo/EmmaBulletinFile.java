/*
 * Wraps one bulletin attachment, either a local file or a remote URL. On toJson it reads the
 * bytes, Base64-encodes them and emits type, filename and content. Which source is read depends
 * only on whether file is null: the File constructor wins, and both URL constructors leave file
 * null.
 */
package garroTo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tomcat.util.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class EmmaBulletinFile {
    
    public static enum EmmaBulletinFileType {
        IMAGE("image"),
        TEXT("text");
        
        
        private String value;
        
        private EmmaBulletinFileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        /**
         * Matches by value ignoring case, so "IMAGE" and "image" both give IMAGE; unmatched text,
         * including null, returns null.
         */
        public static EmmaBulletinFileType fromString(String text) {
            for ( EmmaBulletinFileType m : EmmaBulletinFileType.values() ) {
                if ( m.getValue().equalsIgnoreCase(text) ) {
                    return m;
                }
            }
            return null;
        }
    }
    
    private File file = null;
    
    private String remoteFileUrl = null;
    
    private String remoteFileName = null;
    
    /**
     * Every constructor overwrites this TEXT default, even when it is passed a null type.
     */
    private EmmaBulletinFileType type = EmmaBulletinFileType.TEXT;
    
    public EmmaBulletinFile(EmmaBulletinFileType fileType, final File file) throws JSONException {
        this.type = fileType;
        this.file = file;
        this.remoteFileUrl = null;
        this.remoteFileName = null;
    } 
    
    public EmmaBulletinFile(EmmaBulletinFileType fileType, final String fileUrl) throws MalformedURLException, IOException {
        this.type = fileType;
        this.file = null;
        this.remoteFileUrl = fileUrl;
        this.remoteFileName = FilenameUtils.getName(fileUrl);
    }
    
    public EmmaBulletinFile(EmmaBulletinFileType fileType, final String fileUrl, final String fileName) throws MalformedURLException, IOException {
        this.type = fileType;
        this.file = null;
        this.remoteFileUrl = fileUrl;
        this.remoteFileName = fileName;
    }
    
    public JSONObject toJson() throws JSONException, IOException {
        JSONObject result = new JSONObject();
        
        byte[] fileBytes;
        byte[] encoded;
        
        String encodedFile = null;
        String fileName = null;
        
        if(this.file != null) {
            fileBytes = FileUtils.readFileToByteArray(file);
            encoded = Base64.encodeBase64(fileBytes);
            fileName = file.getName();
            encodedFile = new String(encoded);
        } else {
            // The bytes are fetched over the network on every toJson call, not at construction, so
            // a bad or unreachable URL only fails here, as MalformedURLException or IOException.
            URL parseUrl = new URL(this.remoteFileUrl);
            fileBytes = IOUtils.toByteArray(parseUrl);
            encoded = Base64.encodeBase64(fileBytes);
            fileName = this.remoteFileName;
            encodedFile = new String(encoded);
        }
        result.put("type", type.getValue());
        result.put("filename", fileName);
        result.put("content", encodedFile);

        return result;
    }

   


}
