/*
 * Describes a message receiver: either an account addressed by eid or email, or a group. Receivers
 * are built through the static factories and serialized by toJson into the receiver and receivers
 * fields of outbound messages.
 */
package garroTo;

import org.json.JSONException;
import org.json.JSONObject;

public class EmmaReceiver {
    public static enum EmmaReceiverType {
        ACCOUNT("account"),
        GROUP("group");
        
        
        private String value;
        
        private EmmaReceiverType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        public static EmmaReceiverType fromString(String text) {
            for ( EmmaReceiverType m : EmmaReceiverType.values() ) {
                if ( m.getValue().equalsIgnoreCase(text) ) {
                    return m;
                }
            }
            return null;
        }
    };
    public EmmaReceiverType type = null;
    public String eid = null;
    public String email = null;
    public String groupId = null;
    
    public String serviceId = null;
    
    public static EmmaReceiver createAccountReceiverByEmail(String receiverEmail) {
        EmmaReceiver result = new EmmaReceiver();
        result.type = EmmaReceiverType.ACCOUNT;
        result.email = receiverEmail;
        return result;
    }
    
    public static EmmaReceiver createAccountReceiverByEid(String receiverEid) {
        EmmaReceiver result = new EmmaReceiver();
        result.type = EmmaReceiverType.ACCOUNT;
        result.eid = receiverEid;
        return result;
    }
    
    public static EmmaReceiver createGroupReceiver(String receiverGroupID) {
        EmmaReceiver result = new EmmaReceiver();
        result.type = EmmaReceiverType.GROUP;
        result.groupId = receiverGroupID;
        return result;
    }
    
    /**
     * Each factory sets exactly one address field, and toJson writes only that one; for accounts
     * eid wins over email when both are set, e.g. an eid gives type account plus eid.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // type must be set before calling, which every factory does.
            result.put("type", this.type.getValue());
            if(this.type == EmmaReceiverType.ACCOUNT) {
                // An account with neither eid nor email set yields only the type, since putting a
                // null value removes the key.
                if(this.eid == null) {
                    result.put("email", this.email);
                } else {
                    result.put("eid", this.eid);
                }
            } else if(this.type == EmmaReceiverType.GROUP) {
                result.put("group_id", this.groupId);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    
}
