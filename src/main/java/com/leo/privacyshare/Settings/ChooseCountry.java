/*
 * Lists countries from the bundled countries.xml under letter sections and stores the chosen
 * country's code. onCreate must call loadCountryCodes first, because the name list, the adapter
 * and the click handler all read countryCodes. setCountries gives each name a section letter, and
 * the list is then sorted with SectionComparator. The sidebar jumps to a letter's first row, and
 * the scroll listener keeps a floating header showing the current letter. Tapping a row saves the
 * code through SettingsStore and finishes with RESULT_OK and no result data.
 */
package com.leo.privacyshare.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ChooseCountry extends Activity implements AccountClient.ResultCallback {

    private SectionComparator nameComparator;
    private List<ContactItem> sortedCountries;
    private SideBar sideBar;
    private TextView sectionHint;
    ListView countryList;
    ContactListAdapter adapter;
    private SpellingConverter spellingConverter;
    private CommonTitleBar titleBar;
    LinearLayout floatingHeader;
    TextView floatingLetter;
    /**
     * First visible row from the previous onScroll call; starting at -1 makes the first call reset
     * the header.
     */
    int lastScrollPosition = -1;

    /**
     * Maps display name to alpha-2 code; when a name appears twice, the later entry wins.
     */
    Map<String, String> countryCodes = new HashMap<String, String>();
    private List<String> countryNames = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wandoujia_register_country);
        loadCountryCodes();
        spellingConverter = SpellingConverter.getInstance();
        nameComparator = new SectionComparator();
        floatingHeader = findViewById(R.id.floating_header);
        titleBar = findViewById(R.id.title);
        titleBar.setTitle(R.string.wandoujia_register_choose_country_title);
        floatingLetter = (TextView) findViewById(R.id.floating_letter);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sectionHint = (TextView)findViewById(R.id.section_hint);
        sideBar.setTextView(sectionHint);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onLetterChanged(String letter) {
                // A letter with no rows gives -1, so the list does not move.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if(position != -1){
                    countryList.setSelection(position);
                }
            }
        });
        countryList = (ListView) findViewById(R.id.registered_country);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ContactItem item = (ContactItem) adapter.getItem(position);
                String country = item.getName();
                // The code is looked up by the display name, so the row text must match the key
                // loaded from the asset exactly.
                String countryCode = countryCodes.get(country);
                SettingsStore.getInstance(ChooseCountry.this).setAccountCountry(countryCode);
                // No intent data is returned; the caller has to read the country from
                // SettingsStore.
                setResult(RESULT_OK);
                ChooseCountry.this.finish();
            }
        });
        // Only the keys are used here; the codes reach the adapter through the map itself.
        for (Map.Entry<String, String> entry : countryCodes.entrySet()) {
            String country = entry.getKey().toString();
            String countryCode = entry.getValue().toString();
            countryNames.add(country);
        }
        sortedCountries = setCountries(countryNames);
        // Rows must be sorted before the adapter is built, because the adapter finds section
        // positions from this order.
        Collections.sort(sortedCountries, nameComparator);
        adapter = new ContactListAdapter(this, sortedCountries, countryCodes);
        countryList.setAdapter(adapter);
        countryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view,
                                                       int scrollState) {
            }

            // Keeps the floating section header in sync and pushes it up as the next section arrives
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // The section value is a character code, which is cast back to char to show the
                // letter on the header.
                int section = adapter.getSectionForPosition(firstVisibleItem);
                int nextSectionPosition = adapter.getPositionForSection(section + 1);
                // When the first visible row changes, the header drops back to margin 0 and shows
                // the new letter.
                if (firstVisibleItem != lastScrollPosition) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)floatingHeader.getLayoutParams();
                    params.topMargin = 0;
                    floatingHeader.setLayoutParams(params);
                    floatingLetter.setText(String.valueOf((char) section));
                }
                // The push only happens when the next section starts on the second visible row, so
                // the first visible row is the last one before the header changes.
                if (nextSectionPosition == firstVisibleItem + 1) {
                    View childView = view.getChildAt(0);
                    if (childView != null) {
                        int titleHeight = floatingHeader.getHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)floatingHeader.getLayoutParams();
                        if (bottom < titleHeight) {
                            // For example, with a 60px header and a first row bottom at 20px, the
                            // margin becomes -40 and the header moves up by 40px.
                            float pushedDistance = bottom - titleHeight;
                            params.topMargin = (int)(float)pushedDistance;
                            floatingHeader.setLayoutParams(params);
                        } else {
                            // The layout is only reset when the margin is not already 0, which
                            // avoids needless layout passes while scrolling.
                            if (params.topMargin != 0) {
                                params.topMargin = 0;
                                floatingHeader.setLayoutParams(params);
                            }
                        }
                    }
                }
                lastScrollPosition = firstVisibleItem;
            }
        });
    }

    /**
     * Builds one ContactItem per name in input order; sorting happens afterwards in onCreate.
     */
    private List<ContactItem> setCountries(List<String> inputList) {
        List<ContactItem> sortList = new ArrayList<ContactItem>();

        for(int i=0; i < inputList.size(); i++){
            ContactItem countryNameItem = new ContactItem();
            countryNameItem.setName(inputList.get(i));

            // Only the first character of the converted spelling is used; for example, a spelling
            // that starts with "c" gives section "C".
            String pinyin = spellingConverter.getSpelling(inputList.get(i)).substring(0,1).toUpperCase();
            if(pinyin.matches("[A-Z]")){ // 如果是英文字母
                countryNameItem.setLetter(pinyin.toUpperCase());
            }else{
                // Names whose first character is not A to Z share the "#" section.
                countryNameItem.setLetter("#");
            }

            sortList.add(countryNameItem);
        }

        return sortList;

    }

    // Reads country name to alpha-2 code pairs from the bundled asset
    private Map<String,String> loadCountryCodes() {
        InputStream is = null;
        try {
            is = getAssets().open("countries.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG: {
                    String name = "";
                    String code = "";
                    boolean nameSet = false;
                    boolean codeSet = false;
                    // Name and code must both appear as attributes of the same tag; tags with only
                    // one of them add nothing.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("name")) {
                            name = parser.getAttributeValue(i);
                            nameSet = true;
                        } else if (parser.getAttributeName(i).equals("alpha-2")) {
                            code = parser.getAttributeValue(i);
                            codeSet = true;
                        }
                        if (nameSet && codeSet) {
                            countryCodes.put(name, code);
                            // The flags are reset after each stored pair, so one tag can only add
                            // an entry once both attributes have been seen again.
                            nameSet = codeSet = false;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                parser.next();
                event = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MediaFileUtils.closeQuietly(is);
        }
        // Returns the same countryCodes field it fills, so the caller can ignore the return value.
        return countryCodes;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResult(int method, boolean isSuccess, String result) {
    }
}
