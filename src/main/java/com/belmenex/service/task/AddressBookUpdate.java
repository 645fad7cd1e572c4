/*
 * Pulls the whole address book from the server on a background thread and mirrors it into the
 * local database. run() sends one GET, checks the response header, turns each group object and its
 * nested entries into AddressBookGroup and AddressBook beans, and passes the full list to Sqlite2
 * in one call. The result is reported by broadcast: failure when no body comes back or the header
 * result is false, complete after a successful parse.
 */
package com.belmenex.service.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.addressbook.entity.AddressBookGroup;
import com.belmenex.db.Sqlite2;
import com.belmenex.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 功能说明：通信录更新任务
 */
public class AddressBookUpdate extends Thread {
	private static final String TAG = "children-AddressBookUpdate";
	
	private Context context;
	
	public AddressBookUpdate(Context context){
		this.context = context;
	}
	
	@Override
	public void run() {
		Sqlite2 db = null;
		try{
			HttpUtil http = new HttpUtil();
			// The timestamp is fixed at 0 here, so every run sends the same request.
			String rs = http.createGet("cd/addressbook/get?timestamp=0", null);
			Log.d(TAG, "通信录更新-"+rs);
			if(rs ==null){
				context.sendBroadcast(new Intent(
						"com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_FAILURE"));
				return ;
			}
			JSONObject root = new JSONObject(rs);
			JSONObject header = root.getJSONObject("header");
			boolean hresult = header.getBoolean("result");
			if(!hresult){
				context.sendBroadcast(new Intent(
						"com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_FAILURE"));
				Log.d(TAG, "通信录更新失败-" + header.getString("reason"));
				return ;
			}
			
			JSONObject _result = root.getJSONObject("result");
			JSONArray _abgs = _result.getJSONArray("abgs");
			// An empty group array skips the database write entirely but still falls through to
			// the complete broadcast, so the local data stays as it was.
			if(_abgs.length()>0){
				List<AddressBookGroup> abgs = new ArrayList<AddressBookGroup>();
				JSONObject _abg;
				AddressBookGroup abg;
				JSONArray _abs;
				JSONObject _ab;
				AddressBook ab;
				List<AddressBook> abs;
				for(int i=0; i<_abgs.length();i++){
					_abg = _abgs.getJSONObject(i);
					abg = new AddressBookGroup();
					abg.setId(_abg.getLong("id"));
					abg.setName(_abg.getString("abgname"));
					abg.setDir(_abg.getInt("dir"));
					// A group with no addressBooks key, or an empty one, is still stored but never
					// has a list set on it.
					if(_abg.has("addressBooks")){
						_abs = _abg.getJSONArray("addressBooks");
						if(_abs.length()>0){
							abs = new ArrayList<AddressBook>();
							for(int j=0; j<_abs.length(); j++){
								_ab = _abs.getJSONObject(j);
								ab = new AddressBook();
								ab.setId(_ab.getLong("psuserid"));
								ab.setNickName(_ab.getString("pnickname"));
								ab.setFace(_ab.getLong("pface"));
								// Each entry takes its group id from the enclosing group, not from
								// the entry's own JSON.
								ab.setGroupid(abg.getId());
								ab.setContent(_ab.getString("pcontent"));
								abs.add(ab);
							}
							abg.setAddressBooks(abs);
						}
					}
					abgs.add(abg);
				}
				db = new Sqlite2(context, true);
				db.updateAddressBookGroup(abgs);
			}
			
			//广播悄悄的更新
			context.sendBroadcast(new Intent(
					"com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE"));
		}catch(Throwable tr){
			// A parse or database error only reaches the log; no failure or complete broadcast is
			// sent in that case.
			Log.e(TAG, "AddressBook Update Error", tr);
		}finally{
			// db is opened only when there were groups to write, hence the null check before
			// closing.
			if(db!=null){
				db.close();
			}
		}
	}

}
