package com.leo.platformlib.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad platform config: SDK keys by source ("admob" ...) and publisher id lists by source
 * ("yeahmobi", "baidu").
 */
public class AdConfig {

    private Map<String, String> keyMap = new HashMap<>();
    private Map<String, List<String>> idLists = new HashMap<>();

    public Map<String, String> getKeyMap() {
        return keyMap;
    }

    public List<String> getIdList(String source) {
        return idLists.get(source);
    }
}
