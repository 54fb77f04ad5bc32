/*
 * Builds a navigation tree as nested maps. The root holds "label" set to "name" and an "items"
 * list with one node per grid, sorted by name. Each grid node has a single localised "data cache
 * maps" child, whose children are that grid's map names, sorted, with seriesID "grid!map". When no
 * grid is found, a localised "noGrids" placeholder is the only item. Grids come from
 * Grids.getGridsByACL, restricted when the request has a query parameter and WXSConfig disallows
 * super-user grid access.
 */
package xsa.monitor.overview.resources;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xs.stats.client.StatsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.monitor.services.resources.Grids;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.wxs.og.WXSConfig;

public class TreeData {
    private final static String CLASS_NAME = TreeData.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    public static Object getTreeData(String id) {
        final String METHOD_NAME = "getTreeData";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter" + Arrays.toString(new Object[] { id }));
        }

        // The result is built fresh on every call; nothing is cached between requests.
        Map<String, Object> item = getItem();

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + item);
        }

        return item;
    }

    // builds the tree root: one item per grid, each with its data cache maps
    private static Map<String, Object> getItem() {
        final String METHOD_NAME = "getItem";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter");
        }

        Map<String, Object> item = new HashMap<String, Object>();
        List<Object> items = new ArrayList<Object>();
        List<String> grids = getGrids();

        // The placeholder has an empty children list and seriesID "noGrids". Because the grid list
        // is empty, it is the only item.
        if (grids.size() == 0) {
            Map<String, Object> noGridItem = new HashMap<String, Object>();

            noGridItem.put("name", getNLSString("noGrids", null));
            noGridItem.put("seriesID", "noGrids");
            noGridItem.put("children", new ArrayList<String>());
            items.add(noGridItem);
        }

        for (String grid : grids) {
            items.add(getGridItem(grid));
        }

        item.put("items", items);
        item.put("label", "name");

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + item);
        }

        return item;
    }

    private static Map<String, Object> getGridItem(String grid) {
        final String METHOD_NAME = "getGridItem";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter" + Arrays.toString(new Object[] { grid }));
        }

        Map<String, Object> item = new HashMap<String, Object>();
        List<Object> children = new ArrayList<Object>();

        // Each grid gets exactly one child, the data cache maps group, even when the grid has no
        // maps.
        children.add(getDataCacheMapItem(grid));
        item.put("children", children);

        item.put("name", grid);
        // The grid node's seriesID is the bare grid name; map nodes extend it with "!" and the map
        // name.
        item.put("seriesID", grid);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + item);
        }

        return item;
    }

    private static Map<String, Object> getDataCacheMapItem(String grid) {
        final String METHOD_NAME = "getDataCacheMapItem";
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter" + Arrays.toString(new Object[] { grid }));
        }

        Map<String, Object> item = new HashMap<String, Object>();
        List<Object> children = new ArrayList<Object>();

        for (String gridMap : getGridMaps(grid)) {
            children.add(getGridMapItem(grid, gridMap));
        }

        // The group node has a name and children but no seriesID, unlike the grid and map nodes.
        item.put("name", getNLSString("dataCacheMaps", null));
        item.put("children", children);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + item);
        }

        return item;
    }

    private static Map<String, Object> getGridMapItem(String grid, String gridMap) {
        final String METHOD_NAME = "getGridMapItem";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter" + Arrays.toString(new Object[] { grid, gridMap }));
        }

        Map<String, Object> item = new HashMap<String, Object>();

        item.put("name", gridMap);
        // For grid "G1" and map "M", seriesID is "G1!M".
        item.put("seriesID", grid + "!" + gridMap);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + item);
        }
        return item;
    }

    private static List<String> getGrids() {
        final String METHOD_NAME = "getGrids";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter");
        }

        List<String> grids = new ArrayList<String>();

        // Any failure here leaves grids as last assigned, usually empty, which shows the "noGrids"
        // placeholder. The error is logged as a warning.
        try {
            // Stays false if evaluating the condition below throws; the warning is logged and the
            // grid lookup still runs.
            boolean hasRestrictPrivileges = false;

            try {
                // Restriction applies only when /request/params/query is present and
                // WXSConfig.allowSuperUserGridAccess returns false. The && skips the config call
                // when there is no query parameter.
                hasRestrictPrivileges = GlobalContext.zcontains("/request/params/query") && !WXSConfig.allowSuperUserGridAccess();
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, e.getMessage(), e);
            }

            grids = Grids.getGridsByACL(hasRestrictPrivileges);

            // Sorts the returned list in place; a failure here is caught by the outer handler like
            // any other.
            Collections.sort(grids);
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, e.getMessage(), e);
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + grids);
        }

        return grids;
    }

    private static List<String> getGridMaps(String grid) {
        final String METHOD_NAME = "getGridMaps";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter" + Arrays.toString(new Object[] { grid }));
        }

        List<String> gridMaps = new ArrayList<String>();

        // Nothing catches an exception here, so a failure listing one grid's maps propagates out
        // of getTreeData.
        gridMaps = StatsHelper.listAllMapNames(grid);

        Collections.sort(gridMaps);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit" + gridMaps);
        }

        return gridMaps;
    }

    // localization
    private static String getNLSString(String key, List<String> params) {
        // Callers in this class pass null params, so messages are looked up without arguments;
        // failures are rethrown unchecked.
        try {
            String lang = (String) GlobalContext.zget("/user/lang");
            String name = MessageUtils.message(lang, key, params);
            return name;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isAppliance() {
        return !GlobalContext.zcontains("/config/type/xs");
    }
}
