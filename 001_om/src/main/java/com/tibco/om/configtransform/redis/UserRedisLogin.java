/*
 * Keeps configuration-edit lock records in the repository under the fixed id EDIT_LOCK, one entry
 * per username, each the Gson JSON of an EditLock holding owner, session id and this object's
 * tenant id. Locks are written with an expiry through saveCacheWithExpire and read back by
 * returning the first entry that decodes. deleteEditLockEntry deletes the whole id, so every
 * user's entry goes at once.
 */
package com.tibco.om.configtransform.redis;

import com.google.gson.Gson;
import com.tibco.fos.configurator.model.EditLock;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class UserRedisLogin {

	public static final String EDIT_LOCK = "EDIT_LOCK";

	/**
	 * Field injection means this object works only as a Spring bean; otherwise the repository is
	 * null.
	 */
	@Autowired
	private ConfiguratorContentRepository configuratorContentRepository;
	private String tenantID;
	
	
    public boolean deleteEditLockEntry() {
    		 return configuratorContentRepository.deleteKey(EDIT_LOCK);
     }

	public EditLock fetchEditLockStatus() {
	    	
	    	ConfiguratorContent editLockContent = configuratorContentRepository.getCacheItemById(EDIT_LOCK);

	    	if (editLockContent != null) {
		    	Gson gson = new Gson();
		    	// With several users' entries, which lock is returned depends on the map's
		    	// iteration order; null means no id or no decodable entry.
		    	for ( Map.Entry<String, String> entry : editLockContent.getMap().entrySet()) {
		    		try {
	    				EditLock editLock =  gson.fromJson(entry.getValue(), EditLock.class);
			    		if (editLock == null) {
			    			continue;
			    		}
			    		return editLock;
					} catch (Exception e) {
						// entries that are not a valid lock are skipped
					}
		    	}
	    	}
	    	return null;
	    	
	}

	public void acquireEditLockStatus(String username, String sessionid) {

		 EditLock editLock = new EditLock();
		 editLock.setLockowner(username);
		 editLock.setSessionid(sessionid);
		 
		 // The tenant id is null unless setTenantID ran first.
		 editLock.setTenantid(tenantID);
		 
	     Gson gson = new Gson();
	     String data = gson.toJson(editLock);
	     
		ConfiguratorContent editLockContent = new ConfiguratorContent();
		editLockContent.setId(EDIT_LOCK);
		editLockContent.setKeyId(username);
		editLockContent.setData(data);
		configuratorContentRepository.saveCacheWithExpire(editLockContent);
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}
	
	
}
