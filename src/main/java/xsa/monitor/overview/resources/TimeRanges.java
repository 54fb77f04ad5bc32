/*
 * Builds the option list for a time-range choice: a map whose "label" is "name" and whose "items"
 * holds four entries, "1hr", "1day", "1wk" and "1mon". Each entry carries its localised display
 * name, the raw key as "field" and a width of "auto". Names come from MessageUtils in the language
 * stored at /user/lang.
 */
package xsa.monitor.overview.resources;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

public class TimeRanges {
    public static Object getTimeRange(String id) {
        
        Map<String, Object> item = new HashMap<String, Object>();
        ArrayList<String> params = new ArrayList<String>();
        
        // Names the key inside each item, "name", that holds the text to show.
        item.put("label", "name");
        
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // Each key is used twice: looked up as the display name and stored unchanged as the field
        // value. The shared empty params list supplies no message arguments.
        items.add(getTimeRangeItem(getNLSString("1hr", params), "1hr"));        
        items.add(getTimeRangeItem(getNLSString("1day", params), "1day"));        
        items.add(getTimeRangeItem(getNLSString("1wk", params), "1wk"));        
        items.add(getTimeRangeItem(getNLSString("1mon", params), "1mon"));        
        
        item.put("items", items);
        
        return item;
    }

    private static HashMap<String, String> getTimeRangeItem(String name, String value) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("width", "auto");
        item.put("name", name);
        item.put("field", value);
        
        return item;
    } 

    private static String getNLSString(String key, List<String> params){
        try {
            String lang = (String) GlobalContext.zget("/user/lang");
            String name = MessageUtils.message(lang, key, params);
            return name;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }    
    }
}
