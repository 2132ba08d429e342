/*
 * Reads the bundled asset lucky_name.txt line by line into the public luckyNames list. The list is
 * cleared first, so repeated calls don't duplicate entries. A read failure is printed and keeps
 * only the lines added before it.
 */
package com.leo.privacyshare.account;

import com.leo.privacyshare.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class LuckyNameLoader {
  public ArrayList<String> luckyNames = new ArrayList<String>();
  public final void loadLuckyNames() {
		try {
			luckyNames.clear();
			InputStream open = App.getInstance().getAssets().open("lucky_name.txt");
			InputStreamReader isr=new InputStreamReader(open);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null) {
				luckyNames.add(line);
			}
			isr.close();
			open.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
