/*
 * Serves a REST endpoint that runs key searches against one ObjectGrid map, one partition at a
 * time, and lets the caller page, sort, inspect, invalidate or clear the results. GET query
 * parameters or a JSON POST body become one parameter map, and postGridData connects to the first
 * catalog server that accepts, runs one action, closes the session and writes a JSON reply. Query
 * results are kept in GlobalContext under /tmp/viewCahceGrid/<sessionId>, keyed by grid, map and
 * partition range. Later paging, row lookups and invalidations reuse them only while the query
 * text and id still match. Each use of the cache refreshes the session's timestamp and purges
 * sessions idle for more than ten minutes.
 */
package xsa.datamgmt;

import com.ibm.websphere.objectgrid.BackingMap;
import com.ibm.websphere.objectgrid.ClientClusterContext;
import com.ibm.websphere.objectgrid.ConnectException;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.ObjectGridRuntimeException;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.datagrid.AgentManager;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;
import com.ibm.websphere.objectgrid.security.plugins.InvalidCredentialException;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rest.RESTUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.objectgrid.config.IObjectGridConfiguration;
import com.ibm.ws.objectgrid.datagrid.EntryErrorValueImpl;
import com.ibm.ws.objectgrid.dynamicmap.TemplateComparison;
import com.ibm.ws.xs.admin.common.KeySearchAgent;
import com.ibm.ws.xs.admin.common.KeySearchAgentResults;
import com.ibm.ws.xs.json.java.JSONArray;
import com.ibm.ws.xs.json.java.JSONObject;
import com.ibm.ws.xs.stats.client.StatsHelper;
import com.ibm.ws.xs.stats.client.routing.RouterHelperFactory;
import com.ibm.ws.xsa.common.message.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletResponse;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;
import zero.json.Json;

/**
 * Every method is static, so one request's state travels through method parameters and
 * GlobalContext.
 */
public class QueryGrid 
{
	private static final String CLASS_NAME = QueryGrid.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Caps the rows that one executeQuery call gathers across all partitions. The cap passed to
     * the agent shrinks by each partition's item count: with 500, a first partition returning 120
     * items leaves 380 for the next.
     */
    private static int MAX_RESULT_SIZE = 500;
    /**
     * Passed to the search agent as its key truncation length, so listed keys may be cut to 8192
     * characters. The showFullKeyValue option refetches each row's key through getRowData.
     */
    private static int MAX_KEY_CHARS = 8192;
    private String domain = "DefaultDomain";

    public static void onGET() 
    {
        final String methodName = "onGET";
        if (logger.isLoggable(Level.FINE)) 
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "GET request");

        Map<String, Object> params = new HashMap<String, Object>();
        // Only parameters present in the query string are copied, so postGridData's defaults hold
        // for the rest.
        if (GlobalContext.zcontains("/request/params/action")) 
            params.put("action", GlobalContext.zget("/request/params/action"));
        
        if (GlobalContext.zcontains("/request/params/query")) 
            params.put("query", GlobalContext.zget("/request/params/query"));
        
        if (GlobalContext.zcontains("/request/params/gridName")) 
            params.put("gridName", GlobalContext.zget("/request/params/gridName"));
        
        if (GlobalContext.zcontains("/request/params/mapName")) 
            params.put("mapName", GlobalContext.zget("/request/params/mapName"));
        
        if (GlobalContext.zcontains("/request/params/queryId")) 
            params.put("queryId", GlobalContext.zget("/request/params/queryId"));
        
        // fromPart, toPart, start and count are parsed with the Long constructor, so a non-numeric
        // value throws NumberFormatException before any reply is built.
        if (GlobalContext.zcontains("/request/params/fromPart")) 
            params.put("fromPart", new Long((String)GlobalContext.zget("/request/params/fromPart")));
        
        if (GlobalContext.zcontains("/request/params/toPart")) 
            params.put("toPart", new Long((String)GlobalContext.zget("/request/params/toPart")));
        
        if (GlobalContext.zcontains("/request/params/sort")) 
            params.put("sort", GlobalContext.zget("/request/params/sort"));
        
        if (GlobalContext.zcontains("/request/params/start")) 
            params.put("start", new Long((String)GlobalContext.zget("/request/params/start")));
        
        if (GlobalContext.zcontains("/request/params/count")) 
            params.put("count", new Long((String)GlobalContext.zget("/request/params/count")));
        
        // The Boolean constructor gives true only for the text "true", in any letter case; any
        // other value gives false.
        if (GlobalContext.zcontains("/request/params/showValues")) 
            params.put("showValues", new Boolean((String)GlobalContext.zget("/request/params/showValues")));
        
        postGridData(params);
        return;
    }
    
    /**
     * Decodes the request body as JSON and passes the map to postGridData. That method casts
     * fromPart, toPart, start and count to Long, showValues to Boolean and selected to ArrayList,
     * so a body whose values decode to other types fails with ClassCastException.
     */
    public static void onPOST() 
    {
        String methodName = "onPOST";
        if (logger.isLoggable(Level.FINE)) 
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "POST request ");
        
        Map<String, Object> params = null;
        try 
        {
            params = (Map<String, Object>)Json.decode((InputStream)GlobalContext.zget("/request/input"));
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            // An unreadable body is taken as a request without parameters, which gets an error
            // reply.
            params = new HashMap<String, Object>();
        }
        
        postGridData(params);
    }

    /**
     * Sets status 501 and changes nothing; no view or body is set.
     */
    public static void onPUT() 
    {
        String methodName = "onPUT";
        if (logger.isLoggable(Level.FINE)) 
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "PUT request ");

        GlobalContext.zput("/request/status", HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * Like onPUT, only sets status 501.
     */
    public static void onDELETE() 
    {
        String methodName = "onDELETE";
        if (logger.isLoggable(Level.FINE)) 
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "DELETE request ");

        GlobalContext.zput("/request/status", HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
    
    /**
     * Clears every map that the stats helper lists for the grid, in list order. clearMap logs and
     * swallows each map's failure, so one map that cannot be cleared does not stop the rest. The
     * caller's ConnectException and ObjectGridException handlers therefore see only what
     * listAllMapNames throws.
     */
    private static void clearGrid(Session s, String gridName) throws ObjectGridException 
    {
        List<String> mapNames = StatsHelper.listAllMapNames(gridName);
        for (String mapName : mapNames)
        	clearMap(mapName, s, gridName);
    }

	/**
	 * Empties one map through the request's session. A null map is logged as missing rather than
	 * treated as an error, and any exception is logged at WARNING and not rethrown.
	 */
	private static void clearMap(String mapName, Session s, String gridName) throws ObjectGridException 
	{
		String methodName = "clearMap";
		ObjectMap map = null;
		try {
			map = s.getMap(mapName);
			if (map != null) {
				map.clear();
			    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "cleared map {0} in grid {1}", new Object[] {mapName, gridName});
			} else {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "map {0} in grid {1} does not exist", new Object[] {mapName, gridName});
			}
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
		}
	}
    
    /**
     * Turns one request's parameter map into one JSON reply. After the authorization check, each
     * known parameter overrides its default and a grid connection is opened unless the action is
     * validateQuery. One action branch runs, and the shared tail closes the session, disconnects
     * and writes the JSON. Two error paths render early and return: populatePartitionFilters with
     * an unknown map, and executeQuery with an invalid pattern.
     */
    public static void postGridData(Map<String, Object> params) {
        String methodName = "postGridData";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Enter");
    	String requestPath = (String)GlobalContext.zget("/request/path");
    	// Authorization
    	if(!RESTUtils.authorized(requestPath)){
    		GlobalContext.zput("/request/status", HttpServletResponse.SC_UNAUTHORIZED);
    		return;
    	}
        
        JSONObject jsonOutput = new JSONObject();
        // Defaults used when a parameter is absent: action executeQuery, empty names and query,
        // partitions 0 to 0, and count 0. A count of 0 makes addRowsToData return no items,
        // although numRows still gives the full list size.
        String action = "executeQuery";
        // The session id names this client's cache subtree under /tmp/viewCahceGrid, so each
        // cached query belongs to one session.
        String sessionId = Utility.getZSessionID();
        String gridName = "";
        String mapName = "";
        String query = "";
        String queryId = "";
        int fromPart = 0;
        int toPart = 0;
        String sortColumn = "";
        String rowID = "";
        int start = 0;
        String errMsg = "";
        int count = 0;
        
        boolean showValues = false;
        
        if (params.containsKey("action")) {
            action = (String)params.get("action");
        }
        
        if (params.containsKey("query")) {
            query = (String)params.get("query");
        }
        
        if (params.containsKey("gridName")) {
            gridName = (String)params.get("gridName");
        }
        
        if (params.containsKey("mapName")) {
            mapName = (String)params.get("mapName");
        }
        
        if (params.containsKey("queryId")) {
            queryId = (String)params.get("queryId");
        }
        
        if (params.containsKey("fromPart")) {
            // Long values are narrowed with intValue, so a number outside the int range wraps
            // instead of failing.
            fromPart = ((Long)params.get("fromPart")).intValue();
        }
        if (params.containsKey("toPart")) {
            toPart = ((Long)params.get("toPart")).intValue();
        }
        if (params.containsKey("sort")) {
            sortColumn = (String)params.get("sort");
        }
        if (params.containsKey("start")) {
            start = ((Long)params.get("start")).intValue();
        }
        if (params.containsKey("count")) {
            count = ((Long)params.get("count")).intValue();
        }
        if (params.containsKey("showValues")) {
            showValues = (Boolean)params.get("showValues");
        }
        
        // Every user-facing message below is looked up in this language. When MessageUtils throws
        // IOException, each branch falls back to built-in English text.
        String lang = (String)GlobalContext.zget("/user/lang");
        String sMsgAdjust = "";
        
        //
        //These variables are used throughout this method and are only set if we actually connect
        //to the ObjectGrid
        //
        ObjectGrid clientOGrid = null;
        Session s = null;
        ObjectGridManager ogm = null;
    	ClientClusterContext ccc = null;
    	AgentManager agentManager = null;
        
        // validateQuery only compiles the pattern, so it is the one action that runs without a
        // grid connection. For it s, ogm and ccc stay null, and the tail skips closing them.
        if (!action.equals("validateQuery")) {
            try {
                // ccc and ogm go in as null and lookupObjectGrid reassigns only its own copies.
                // The connected grid, context and manager therefore come back through the returned
                // map under clientGrid, ccc and objectGridManager.
                Map<String, Object> map = lookupObjectGrid(ccc, ogm, gridName, mapName);
                clientOGrid = (ObjectGrid) map.get("clientGrid");
                ccc = (ClientClusterContext)map.get("ccc");
        		ogm = (ObjectGridManager) map.get("objectGridManager");
        		s = clientOGrid.getSession();
        		// Transactions on this session time out after 30 seconds.
        		s.setTransactionTimeout(30);        		
        		// clearGrid works on every map by name, so it needs neither this map's agent
        		// manager nor the partition range.
        		if(!action.equals("clearGrid")) {
        			agentManager = s.getMap(mapName).getAgentManager();
        			// The requested range is clamped to partitions that exist: with highest
        			// partition 7, toPart 10 becomes 7 and fromPart -3 becomes 0. When the map is
        			// not found, the highest number is -1 and toPart is left as sent.
        			int highestPartition = getHighestPartitionNumber(clientOGrid, mapName);
        			if (highestPartition >= 0 && toPart > highestPartition) {
        				toPart = highestPartition;
        			}
        			if (fromPart < 0) {
        				fromPart = 0;
        			}
        		}
            }
            catch(Exception e)
            {
            	String sMsgIntro="";
            	String sMsgKey ="";
            	try {
                    sMsgIntro = MessageUtils.message(lang,"XSA0113");
                	sMsgKey = "XSA0114";
                	sMsgAdjust = sMsgIntro+" "+MessageUtils.message(lang,sMsgKey);
                } catch (IOException ce) {
                	sMsgKey ="Check the monitoring server logs for details.";
                    sMsgAdjust += sMsgIntro+" "+sMsgKey;
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "invalidate", "Failed to translate key(s): XSA0115 OR XSA0114", ce);
                }
                jsonOutput.put("error",sMsgAdjust);
                // noAction matches no branch below, so the reply carries only this error. The tail
                // still closes s if getSession succeeded, and disconnects only when the lookup
                // returned both its context and its manager.
                action = "noAction";
            }
        }
        
        
        // Invalidates the selected rows of the cached query. The rows come only from the cache, so
        // a query that has expired or changed yields query_lost and nothing is invalidated.
        if (action.equals("invalidateSelected"))
        {
        	try {
                List<GridRow> rows = lookupQuery(false, sessionId, query, queryId, s, agentManager, gridName, mapName, fromPart, toPart, sortColumn, showValues);
                if (rows == null) {
                	jsonOutput.put("error", "query_lost");
                }
                else
                {
                	// Keys are grouped by partition because each agent call is routed to one
                	// partition through the session handle. For example, selected rows 0_1, 0_4
                	// and 3_0 give two calls: one with two keys for partition 0 and one with one
                	// key for partition 3.
                	Hashtable<Integer,ArrayList<byte[]>> partitionTable = new Hashtable<Integer,ArrayList<byte[]>>();
                	KeySearchAgent ksa = new KeySearchAgent();
                	ksa.setActingOnKeys(true);
                	ksa.setInvalidateFlag(true);
                	ksa.clearKeysToActOn();
 
            		// selected holds row ids in the form built by executeQuery; a cached row whose
            		// id is not in the list is skipped.
            		ArrayList<String> selectedList = (ArrayList<String>)params.get("selected");
            		for (int i = 0;i<rows.size();i++) {
            			GridRow row = rows.get(i);
            			if (selectedList.contains(row.getId()))
            			{
            				addByteKeyToTable(partitionTable,row);
            			}
            		}
            		
            		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "partition table size: "+partitionTable.size());
            		
            		Iterator<Integer> i  = partitionTable.keySet().iterator();
            		while (i.hasNext())
            		{
            			Integer partNum = i.next();
            			
            			ArrayList<byte[]> keys = partitionTable.get(partNum);
            			for (byte[] key : keys)
            			{
                        	ksa.addKeyToActOn(key);
            			}
            			// The session handle must be set before callReduceAgent so that the agent
            			// runs against partNum only.
            			s.setSessionHandle(new com.ibm.ws.objectgrid.SessionHandleImpl(partNum));
                    	Object ksaObjectResult = agentManager.callReduceAgent(ksa);
                		if (ksaObjectResult != null) {
        	        		String errorMsg = handleInvalidateResult(ksaObjectResult,partNum, lang);
        	        		if (errorMsg != null)
        	        			jsonOutput.put("error",errorMsg);
        	        	}
            			// The same agent object is reused, so clearing its keys after each call
            			// keeps one partition's keys out of the next partition's call.
            			ksa.clearKeysToActOn();
            		}
            		// The whole session cache is dropped after invalidating, so the stale rows are
            		// not served again. A later gridAction or getRow on this query gets query_lost
            		// until the query is run again.
            		GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionId, true);
                	
                }
        	} catch (ObjectGridException oge) {
        		handleInvalidateObjectGridException(oge, lang, jsonOutput);
        	} catch (ObjectGridRuntimeException oge) {
        		handleInvalidateObjectGridException(oge, lang, jsonOutput);
            } catch (Exception e) {
            	String sMsgIntro="";
            	String sMsgKey ="";
            	try {
                    sMsgIntro = MessageUtils.message(lang,"XSA0115");
                	sMsgKey = "XSA0114";
                	sMsgAdjust = sMsgIntro+" "+MessageUtils.message(lang,sMsgKey);
                } catch (IOException ce) {
                	sMsgKey ="Check the monitoring server logs for details.";
                    sMsgAdjust += sMsgIntro+" "+sMsgKey;
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "invalidate", "Failed to translate key(s): XSA0115 OR XSA0114", ce);
                }
                jsonOutput.put("error",sMsgAdjust);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "invalidate", sMsgIntro, e);
            }
        }
        else if (action.equals("clear"))
        {
        	ObjectMap map = null;
        	try
        	{
				map = s.getMap(mapName);
                map.clear();
			} catch (ConnectException ce) {
				String sMsgIntro="";
            	String sMsgKey ="";
            	try {
                    sMsgIntro = MessageUtils.message(lang,"XSA0118");
					if (containsInvalidCredentialsException(ce)) {
						sMsgKey = "XSA0120";
					} else {
						sMsgKey = "XSA0114";
					}
                	sMsgAdjust = sMsgIntro+" "+MessageUtils.message(lang,sMsgKey);
                } catch (IOException e) {
                	sMsgAdjust = "Clear map failed.";
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear", "Failed to translate key: XSA0118, XSA0120, OR XSA0114", e);
                }
                jsonOutput.put("error",sMsgAdjust);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "clear", sMsgIntro, ce);

			} catch (ObjectGridException oge) {
				String sMsgIntro="";
				String sMsgKey = oge.getMessage();
		        // A message naming java.security.AccessControlException is reported as missing
		        // write permission. Any other message is shown after XSA0118, cut to its first
		        // 1000 characters plus " ..." when longer, so a 1500-character message shows 1000
		        // of them.
		        if (sMsgKey.contains("java.security.AccessControlException")){
					try {
						sMsgIntro = MessageUtils.message(lang, "XSA0118");
						sMsgAdjust = sMsgIntro
								+ " "
								+ MessageUtils.message(lang,
										"noPermissionWriteAccess");
					} catch (IOException e) {
						sMsgAdjust = "Clear map failed. You do not have write permission to the data grid.  Write permission is required to perform this action.";
						LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear",
								"Failed to translate key: XSA0118", e);
					}
				}
				else {
					try {
	                    if (sMsgKey.length() > 1000)
	                	{
	                		sMsgKey = sMsgKey.substring(0,1000)+" ...";
	                	}
	                    sMsgIntro = MessageUtils.message(lang,"XSA0118");
	                	sMsgAdjust = sMsgIntro+" "+sMsgKey;
	                } catch (IOException e) {
	                	sMsgAdjust = sMsgKey;
	                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear", "Failed to translate key: XSA0118", e);
	                }
				}
                jsonOutput.put("error",sMsgAdjust);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "clear", sMsgAdjust, oge);
            }
            
        }
        else if (action.equals("clearGrid"))
        {
        	try
        	{
        		clearGrid(s, gridName);
			} catch (ConnectException ce) {
				String sMsgIntro="";
            	String sMsgKey ="";
            	try {
                    sMsgIntro = MessageUtils.message(lang,"XSA0118");
					if (containsInvalidCredentialsException(ce)) {
						sMsgKey = "XSA0120";
					} else {
						sMsgKey = "XSA0114";
					}
                	sMsgAdjust = sMsgIntro+" "+MessageUtils.message(lang,sMsgKey);
                } catch (IOException e) {
                	sMsgAdjust = "Clear map failed.";
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear", "Failed to translate key: XSA0118, XSA0120, OR XSA0114", e);
                }
                jsonOutput.put("error",sMsgAdjust);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "clear", sMsgIntro, ce);

			} catch (ObjectGridException oge) {
				String sMsgIntro="";
				String sMsgKey = oge.getMessage();
		        if (sMsgKey.contains("java.security.AccessControlException")){
					try {
						sMsgIntro = MessageUtils.message(lang, "XSA0118");
						sMsgAdjust = sMsgIntro
								+ " "
								+ MessageUtils.message(lang,
										"noPermissionWriteAccess");
					} catch (IOException e) {
						sMsgAdjust = "Clear grid failed. You do not have write permission to the data grid.  Write permission is required to perform this action.";
						LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear",
								"Failed to translate key: XSA0118", e);
					}
				}
				else {
					try {
	                    if (sMsgKey.length() > 1000)
	                	{
	                		sMsgKey = sMsgKey.substring(0,1000)+" ...";
	                	}
	                    sMsgIntro = MessageUtils.message(lang,"XSA0118");
	                	sMsgAdjust = sMsgIntro+" "+sMsgKey;
	                } catch (IOException e) {
	                	sMsgAdjust = sMsgKey;
	                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear", "Failed to translate key: XSA0118", e);
	                }
				}
                jsonOutput.put("error",sMsgAdjust);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "clear", sMsgAdjust, oge);
		
            }
            
        }
        else if (action.equals("populatePartitionFilters"))
        {
        	try
        	{
        		// Despite its name, numOfPartitions holds the highest partition number, not a
        		// count; -1 means the map was not found.
        		int numOfPartitions = getHighestPartitionNumber(clientOGrid, mapName);
                if (numOfPartitions == -1)
                {
                	String msg = "";
                    try {
                        msg = MessageUtils.message(lang,"mapNotFound");
                    } catch (Exception e) {
                        msg = "Failed to find the map.";
                    }
                	jsonOutput.put("error", msg);
	                GlobalContext.zput("/request/status", HttpServletResponse.SC_OK);
	                GlobalContext.zput("/request/view", RenderUtils.getRequestedView());
	                GlobalContext.zput("/request/json/output", jsonOutput);
	                GlobalContext.zput("/request/headers/out/Content-Type", "text/json; charset=utf-8");
	                ViewEngine.render();  
	                // The error is the whole reply: release the session and connection and stop.
	                s.close();
	                ogm.disconnect(ccc);
	                return;
                }
                
        		// Both partition pickers get the same items array, with one option per partition
        		// from 0 through the highest: highest 3 gives options 0, 1, 2 and 3.
        		JSONObject to = new JSONObject();
        		JSONObject from = new JSONObject();
                to.put("identifier", "option");
                from.put("identifier", "option");
                
                final JSONArray items = new JSONArray();
                for(int i = 0  ;i <= numOfPartitions ; i++)
                {
                	JSONObject obj = new JSONObject();
                	obj.put("option", i);
                	items.add(obj);
                }
                
                to.put("items", items);
                from.put("items", items);
                jsonOutput.put("to", to);
                jsonOutput.put("from", from);

			} catch (ObjectGridRuntimeException oge) {
				handleObjectGridException(oge, lang, "populatePartitionFilters", jsonOutput);
			}
        }
        else if (action.equals("executeQuery"))
        {
            // An empty query runs nothing and reports totalMatches -1. A non-empty one is compiled
            // first, so an invalid pattern is rejected before any partition is searched.
            if(query != null && query.length() > 0){
                try 
                {
                    Pattern.compile(query);
                    jsonOutput.put("result", true);
                }
                catch (PatternSyntaxException e) 
                {
                    jsonOutput.put("error", "invalidQuery");
                    GlobalContext.zput("/request/status", HttpServletResponse.SC_OK);
                    GlobalContext.zput("/request/view", RenderUtils.getRequestedView());
                    GlobalContext.zput("/request/json/output", jsonOutput);
                    GlobalContext.zput("/request/headers/out/Content-Type", "text/json; charset=utf-8");
                    ViewEngine.render();
                    // The error is the whole reply: no query runs with the invalid pattern.
                    s.close();
                    ogm.disconnect(ccc);
                    return;
                }
                try 
                {
                    String queryIdentifier = null;
                    
                    // doNotSaveQuery leaves queryIdentifier null, so executeQuery does not cache
                    // the rows and the reply's queryId is null. Later paging cannot find those
                    // rows. Otherwise the id is the current time in milliseconds, as text.
                    if (!params.containsKey("doNotSaveQuery"))
                        queryIdentifier = new Long(System.currentTimeMillis()).toString();
                    
                    List<GridRow> rows = executeQuery(queryIdentifier, query, s, agentManager, gridName, mapName, sessionId, fromPart, toPart, sortColumn, showValues);
                    // An unsaved query's partition lists, match count and columns stand apart
                    // from the saved query's, under "unsaved".
                    String cacheId = queryIdentifier != null ? sessionId : sessionId + "/unsaved";
                    
                    // showFullKeyValue costs one agent call per row. Each row's key and value are
                    // refetched from its partition through getRowData and replace the possibly
                    // truncated text in the row.
                    if (params.containsKey("showFullKeyValue"))
                    {
	                    Iterator<GridRow> it = rows.iterator();
	                    while (it.hasNext())
	                    {
	                    	GridRow gr = it.next();
	                        JSONObject item = new JSONObject();
	                        getRowData(gr, item, s, agentManager);
	                        gr.setKey((String)item.get("key"));
	                        gr.setValue((String)item.get("value"));
	                    }
                    }
                    
                    addRowsToData(jsonOutput, rows, cacheId, start, count);
                    jsonOutput.put("queryId", queryIdentifier);
                    
                    ArrayList<Integer> okPartitions = (ArrayList<Integer>)GlobalContext.zget("/tmp/viewCahceGrid/" + cacheId + "/okPartitions");
                    ArrayList<Integer> failedPartitions = (ArrayList<Integer>)GlobalContext.zget("/tmp/viewCahceGrid/" + cacheId + "/failedPartitions");
                    
                	// When no partition answered successfully, the result is reported as an error.
                	// Otherwise any failed partitions are listed as a warning, e.g. "2, 5", beside
                	// the rows that did come back. Both lists are this query's own, saved or not.
                	if (okPartitions != null && okPartitions.size() == 0)
                	{
                    	String str = "";
                        try {
                            str = MessageUtils.message(lang,"XSA0113")+" "+MessageUtils.message(lang,"XSA0114");
                        } catch (IOException cf) {
                        	str = "An error occured. See logs for details.";
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, "executeQuery", "Failed to translate key(s): XSA0113 OR XSA0114", cf);
                        }
                        jsonOutput.put("error", str);
                    }
                	else if (failedPartitions != null && failedPartitions.size() > 0)
                	{
                		Iterator<Integer> it = failedPartitions.iterator();
                		String failedPartStr = "";
                		if (it.hasNext()) 
                			failedPartStr = it.next().toString();
                		
                		while (it.hasNext())
                		{
                			failedPartStr += (", "+it.next().toString());
                		}
                		String msg = "";
                		try {
                            msg = MessageUtils.message(lang,"XSA0116") + " " + failedPartStr;
                        } catch (IOException cf) {
                        	msg = "Could not get results from the following partitions: " + failedPartStr;
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, "executeQuery", "Failed to translate key: XSA0116", cf);
                        }
                		jsonOutput.put("warning",msg);
                		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "executeQuery", msg);
                	}
                    
                    
                }
                catch (Exception e) 
                {
                	handleGenericQueryException(e, lang, "executeQuery", jsonOutput);
                }
                
            }
            else
            {
            	jsonOutput.put("totalMatches",-1);
            }
        }
        else if (action.equals("gridAction"))
        {
            try 
            {
                List<GridRow> rows = lookupQuery(false, sessionId, query, queryId, s, agentManager, gridName, mapName, fromPart, toPart, sortColumn, showValues);
                if (rows == null) {
                	jsonOutput.put("error", "query_lost");
                }
                else
                {
                    addRowsToData(jsonOutput, rows, sessionId, start, count);
                    jsonOutput.put("queryId", GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/queryId"));
                }
            }
            catch (ObjectGridException oge) 
            {
            	handleObjectGridException(oge, lang, "gridAction", jsonOutput);
            }
            catch (ObjectGridRuntimeException oge) 
            {
            	handleObjectGridException(oge, lang, "gridAction", jsonOutput);
            }
            catch (Exception e) 
            {
            	handleGenericQueryException(e, lang, "gridAction", jsonOutput);
            }
        }
        else if (action.equals("invalidateQuery"))
        {
            try 
            {
                List<GridRow> rows = lookupQuery(false, sessionId, query, queryId, s, agentManager, gridName, mapName, fromPart, toPart, sortColumn, showValues);
                if (rows == null) {
                	jsonOutput.put("error", "query_lost");
                }
                else
                {
                	KeySearchAgent ksa = new KeySearchAgent();
                	ksa.setActingOnKeys(true);
                	ksa.setInvalidateFlag(true);
                	ksa.clearKeysToActOn();
 
            		ksa.setActingOnKeys(false);
	                ksa.setQuery(query);
	                
                	
                	for (int i = fromPart;i<=toPart;i++)
                	{
                		s.setSessionHandle(new com.ibm.ws.objectgrid.SessionHandleImpl(i));
                		Object ksaObjectResult = agentManager.callReduceAgent(ksa);
                		if (ksaObjectResult != null) {
        	        		String errorMsg = handleInvalidateResult(ksaObjectResult, i, lang);
        	        		if (errorMsg != null)
        	        			jsonOutput.put("error",errorMsg);
        	        	}
                	}
                	GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionId, true);
                }
 
            }
            catch (ObjectGridException oge) 
        	{
        		handleInvalidateObjectGridException(oge, lang, jsonOutput);
        	}
        	catch (ObjectGridRuntimeException oge) 
        	{
        		handleInvalidateObjectGridException(oge, lang, jsonOutput);
        	}
            catch (Exception e) 
            {
            	String sMsgIntro="";
            	String sMsgKey ="";
            	try {
                    sMsgIntro = MessageUtils.message(lang,"XSA0115");
                	sMsgKey = "XSA0114";
                	sMsgAdjust = sMsgIntro+" "+MessageUtils.message(lang,sMsgKey);
                } catch (IOException ce) {
                	sMsgKey ="Check the monitoring server logs for details.";
                    sMsgAdjust += sMsgIntro+" "+sMsgKey;
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, "invalidate", "Failed to translate key(s): XSA0115 OR XSA0114", ce);
                }
                jsonOutput.put("error",sMsgAdjust);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "invalidate", sMsgIntro, e);
            }
        }
        else if (action.equals("validateQuery"))
        {
        	try
        	{
            	Pattern.compile(query);
            	jsonOutput.put("result", true);
        	}
        	catch (PatternSyntaxException e)
        	{
        		jsonOutput.put("error", "invalidQuery");
        	}
        }
        else if (action.equals("getRow"))
        {
            // rowId is an id as built by executeQuery. Every cached row with that id is fetched,
            // and when none matches the reply has no key, no value and no error.
            rowID = (String)params.get("rowId");
            
            String err = null;
            List<GridRow> rows = null;
            try
            {
	            rows = lookupQuery(false, sessionId, query, queryId, s, agentManager, gridName, mapName, fromPart, toPart, sortColumn, showValues);
	                        
	            if (rows != null) {
	            	
	                for (int i = 0;i<rows.size();i++) {
	                    GridRow row = rows.get(i);
	                    if (row.getId().equals(rowID)) {
	                    	getRowData(row, jsonOutput, s, agentManager);
	                    }
	
	                }
	            }
	            else 
	            {
	            	jsonOutput.put("error", "query_lost");
	            }
            
            }
            catch (Exception e)
            {
            	LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getRow", "failed @500",e);
            	try {
            		jsonOutput.put("error",
							MessageUtils.message(lang,"XSA0119")
									+ " "
									+ MessageUtils.message(lang,
											"XSA0114"));
            	} catch (IOException c) {
            		jsonOutput.put("error","Failed to lookup the details. See logs for details.");
            	}
                
            }
        }
        
        // The session is closed and the connection dropped before the reply is written, for every
        // action that reaches this point.
        if (s != null) {
        	s.close();
        }
        if (ccc != null && ogm != null) {
        	ogm.disconnect(ccc);
        }
        
        GlobalContext.zput("/request/status", HttpServletResponse.SC_OK);
        GlobalContext.zput("/request/view", RenderUtils.getRequestedView());
        
        final OutputStream outputStream = (OutputStream)GlobalContext.zget("/request/outputStream");
        try 
        {
            // The JSON is written straight to the response stream as UTF-8. Only when that write
            // fails is it handed to the view through /request/json/output instead.
            outputStream.write(jsonOutput.serialize().getBytes(Charset.forName("UTF-8")));
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            GlobalContext.zput("/request/json/output", jsonOutput);
        }
        GlobalContext.zput("/request/headers/out/Content-Type", "text/json; charset=utf-8");
        
        ViewEngine.render();
        
        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Exit");
        
    }
    
	/**
	 * Fetches the full key and value of one cached row. The session handle routes the agent to the
	 * row's partition, and the agent acts on that single key's bytes, returning values without
	 * invalidating. A result is either an Exception or a List whose first element is an Exception
	 * or KeySearchAgentResults. Only the first item of the results is read, and any failure is
	 * written under error instead of key and value.
	 */
	private static void getRowData(GridRow gr, JSONObject jsonOutput, Session s, AgentManager agentManager) throws TransactionCallbackException, ObjectGridRuntimeException, ObjectGridException, Exception {
		byte[] key = gr.getKeyObject();
		KeySearchAgent ksa = new KeySearchAgent();
		s.setSessionHandle(new com.ibm.ws.objectgrid.SessionHandleImpl(gr.getPartition()));
		ksa.addKeyToActOn(key);
        ksa.setInvalidateFlag(false);
		ksa.setActingOnKeys(true);
		ksa.setReturnValues(true);

		Object ksaObjectResult = agentManager.callReduceAgent(ksa);
		if(ksaObjectResult != null)
		{
			if(ksaObjectResult instanceof Exception){
				jsonOutput.put("error", (((Exception) ksaObjectResult).getLocalizedMessage()));
			}
			else
			{
				if(ksaObjectResult instanceof List<?>){
					Object p = ((List<?>)ksaObjectResult).get(0);
					if(p instanceof Exception){
						jsonOutput.put("error", (((Exception) p).getLocalizedMessage()));
					}
					else if (p instanceof KeySearchAgentResults) {
						KeySearchAgentResults ksaresult = (KeySearchAgentResults)p;
						if (ksaresult.ksaExceptiontxt != null) {
							jsonOutput.put("error", (ksaresult.ksaExceptiontxt));
						}
						else{
					    	Map<?,?> row = (Map<?,?>)ksaresult.items.get(0);
					    	jsonOutput.put("key", row.get("key"));
					        jsonOutput.put("value", row.get("value"));
						}
					}
				}
			}
		}
		
	}
	/**
	 * Builds the invalidation failure message: XSA0115 followed by the exception text, or the
	 * exception text alone when the message cannot be translated. It is logged at WARNING together
	 * with the exception.
	 */
	private static void handleInvalidateObjectGridException(Exception oge, String lang, JSONObject jsonOutput)
	{
		String sMsgIntro="";
		try {
			sMsgIntro = MessageUtils.message(lang,"XSA0115")+" "+oge.getLocalizedMessage();
		} catch (IOException ce) {
			sMsgIntro = oge.getLocalizedMessage();
		    LogHelper.log(logger, Level.INFO, CLASS_NAME, "invalidate", "Failed to translate key: XSA0115", ce);
		}
		jsonOutput.put("error", sMsgIntro);
		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "invalidate", sMsgIntro, oge);
	}
	
	/**
	 * Follows the same pattern as handleInvalidateObjectGridException, with XSA0113 as the
	 * introduction and the caller's method name in the log.
	 */
	private static void handleObjectGridException(Exception oge, String lang, String methodName, JSONObject jsonOutput)
	{
		String sMsgIntro="";
		try {
			sMsgIntro = MessageUtils.message(lang,"XSA0113")+" "+oge.getLocalizedMessage();
		} catch (IOException ce) {
			sMsgIntro = oge.getLocalizedMessage();
		    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Failed to translate key: XSA0113", ce);
		}
		jsonOutput.put("error", sMsgIntro);
		LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, sMsgIntro, oge);
	}
	
	
	/**
	 * Handles failures that are not grid exceptions. The exception's cause chain is searched for
	 * InvalidCredentialException to choose XSA0120 over XSA0114. The exception text itself is only
	 * logged and is not shown to the user.
	 */
	private static void handleGenericQueryException(Exception e, String lang, String methodName, JSONObject jsonOutput)
	{
		String sMsgIntro = "";
    	String sMsgKey ="";
    	String sMsgAdjust = "";
        try {
            sMsgIntro = MessageUtils.message(lang,"XSA0113");
			if (containsInvalidCredentialsException(e)) {
				sMsgKey = "XSA0120";
			} else {
				sMsgKey = "XSA0114";
			}
        	sMsgAdjust = sMsgIntro+" "+MessageUtils.message(lang,sMsgKey);
        } catch (IOException ce) {
        	sMsgIntro = "An error occured.";
        	sMsgKey = "See logs for details.";
            sMsgAdjust = sMsgIntro + " " + sMsgKey;
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Failed to translate key(s): XSA0113, XSA120 OR XSA0114", ce);
        }
        jsonOutput.put("error",sMsgAdjust);
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, sMsgIntro, e);
	}
	
	/**
	 * Turns one partition's invalidation result into a user message, or returns null when there is
	 * nothing to report. Results are read in the same shapes as in getRowData. Access denials,
	 * either an EntryErrorValueImpl wrapping AccessControlException or agent text naming
	 * MapPermission, become the write-permission message.
	 */
	private static String handleInvalidateResult(Object ksaObjectResult,Integer partNum, String lang)
	{
		String errorMsg = null;
		String methodName = "handleInvalidateResult";
		LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
		
		Object result = null;
		Object p = null;
		if(ksaObjectResult instanceof Exception)
		{
			LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "ksaObjectResult: "+ksaObjectResult);
			String exceptionMsg = ((Exception)ksaObjectResult).getLocalizedMessage();
			errorMsg = exceptionMsg;
		}
		else if(ksaObjectResult instanceof List<?>){
			result = ((List<?>)ksaObjectResult).get(0);
            if (result instanceof Exception)
            {
            	LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Result was exception. Result="+result);
            	errorMsg = ((Exception)result).getLocalizedMessage();
            }
           	else if (result instanceof EntryErrorValueImpl)
           	{
           		LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "EntryErrorValueImpl: "+result);
           		if (((EntryErrorValueImpl)result).getException() instanceof java.security.AccessControlException)
           		{
               		try {
                       errorMsg = MessageUtils.message(lang,"XSA0115")+" "+
               		MessageUtils.message(lang,"noPermissionWriteAccess");
               		} catch (IOException e) {
                       	errorMsg = "An error occurred during the invalidation. " +
                       			"You do not have write permission to the data grid.  " +
                       			"Write permission is required to perform this action.";
                           }
		
              	}
           		else
           		{
            		errorMsg = result.toString();
           		}
           	}
        	else if(result!=null){
					// Any other non-null first element is taken to be KeySearchAgentResults; a
					// result without exception text leaves errorMsg null, meaning success.
					KeySearchAgentResults ksaresult = (KeySearchAgentResults)result;
					
					if (ksaresult.ksaExceptiontxt != null) {
						LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, ksaresult.ksaExceptiontxt);
						
						String str = ksaresult.ksaExceptiontxt;
						
						if(str.contains("com.ibm.websphere.objectgrid.security.MapPermission")){
                    		try {
                                errorMsg = MessageUtils.message(lang,"XSA0115")+" "+
                        		MessageUtils.message(lang,"noPermissionWriteAccess");
                    		} catch (IOException e) {
                				errorMsg = "An error occurred during the invalidation. " +
                            			"You do not have write permission to the data grid.  " +
                            			"Write permission is required to perform this action.";
                                }
							}
                		else{
                			errorMsg =  str;
                		}
					}
				}
		}
		

		LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "result="+result);
		LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
		return errorMsg;
	}
	


	
	/**
	 * Appends the row's key bytes to its partition's list, creating the list for the first row of
	 * that partition; a row added twice puts its key in the list twice.
	 */
	private static void addByteKeyToTable(Hashtable<Integer,ArrayList<byte[]>> pTable, GridRow row)
	{
		String methodName = "addByteKeyToTable";
		LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
		
		Integer partition = new Integer(row.getPartition());
		ArrayList<byte[]> list = pTable.get(partition);
		if (list == null)
		{
			list = new ArrayList<byte[]>();
			pTable.put(partition,list);
		}
		list.add(row.getKeyObject());
		LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
		
	}
    
    /**
     * Searches partitions fromPart through toPart with one agent call each and merges the results
     * into one list of rows, sorted by sortColumn. Along the way it records which partitions
     * answered, the total match count and the union of reported columns, then stores them in the
     * session cache. An empty query returns an empty list and does not touch the cache.
     */
    private static List<GridRow> executeQuery(String newQueryId, String query, Session s, AgentManager agentManager, String gridName, String mapName, String sessionId, int fromPart, int toPart, String sortColumn, boolean showValues) throws TransactionCallbackException, ObjectGridException, ObjectGridRuntimeException, Exception 
    {
        String methodName = "executeQuery";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
        
        List<GridRow> rows = new ArrayList<GridRow>();
        if(query != null && query.length() > 0){
            int totalMatches = 0;
            List<String> columns = new ArrayList<String>();
            
            KeySearchAgent ksa = new KeySearchAgent();
            ksa.setReturnKeyBytes(true);
            
            ksa.setQuery(query);
            ksa.setKeyTruncation(QueryGrid.MAX_KEY_CHARS);
            int maxresults = QueryGrid.MAX_RESULT_SIZE;
            ArrayList<Integer> failedPartitions = new ArrayList<Integer>();
            ArrayList<Integer> okPartitions = new ArrayList<Integer>();
            for (int i = fromPart;i<=toPart;i++)
            {
                // The per-partition cap is the remaining budget, so the whole query returns at
                // most MAX_RESULT_SIZE rows. Once the budget reaches 0, later partitions are still
                // called, with a cap of 0.
                ksa.setPartitionMaximum(maxresults);
                if (showValues)
                    ksa.setReturnValues(true);
                s.setSessionHandle(new com.ibm.ws.objectgrid.SessionHandleImpl(i));
                
                Object ksaObjectResult = agentManager.callReduceAgent(ksa);
                Object p = null;
                KeySearchAgentResults ksaresult = null;
                // A partition fails when the call returns an Exception, or a List whose first
                // element is an Exception or an EntryErrorValueImpl. Its rows, matches and columns
                // are then left out.
                if (ksaObjectResult instanceof Exception){
                	LogHelper.log(logger, Level.WARNING, CLASS_NAME,methodName, "failed @617",ksaObjectResult);
                    failedPartitions.add(i);
                }
                else{
	                if (ksaObjectResult instanceof List<?>)
	                    p = ((List<?>)ksaObjectResult).get(0);
	                if(p instanceof Exception){
	                	LogHelper.log(logger, Level.WARNING, CLASS_NAME,methodName, "failed @624",p);
	                    failedPartitions.add(i);
	                }
	                else if (p instanceof EntryErrorValueImpl){
			        	EntryErrorValueImpl eev = (EntryErrorValueImpl)p;
			        	LogHelper.log(logger, Level.WARNING, CLASS_NAME,methodName, "failed @629",eev.getException());
	                    failedPartitions.add(i);		       		
			        }
	                else{
		                ksaresult = (KeySearchAgentResults)p;
		                
		                boolean failed = false;
		                boolean successful_rows = false;
		                int itemctr = 0;
		                // Exception text on the result marks every item as failed. The check runs
		                // once per item, so a partition is recorded as failed only when it had
		                // items and none of them became a row; a result with no items counts as
		                // ok.
		                for (Map<?,?> row : (List<Map<?,?>>)(List<?>)ksaresult.items){
		                	
		                    if (ksaresult.ksaExceptiontxt != null) {
		                        LogHelper.log(logger, Level.WARNING, CLASS_NAME,methodName, ksaresult.ksaExceptiontxt);
		                        failed = true;
		                    }
		                    else
		                    {
		                        String value = null;
		                        if (showValues)
		                            value = (String)row.get("value");
		                        
		                        successful_rows = true;
		                        // A row id is the partition number and a counter of that
		                        // partition's rows, joined by an underscore: the third row added
		                        // from partition 3 gets 3_2. The selected list and rowId are
		                        // matched against these ids.
		                        rows.add(new GridRow((String)row.get("key"), (byte[])row.get("keybytes"),value,ksaresult.partitionNo,(String)row.get("templates"),(String)row.get("dependencies"),(new Integer(ksaresult.partitionNo).toString() + "_" + itemctr++)));
		                    }
		                }
		                
		                if (failed && !successful_rows)
		                {
		                    failedPartitions.add(i);
		                }
		                else
		                {
		                	okPartitions.add(i);
		                }
		
		            	
		            	// Matches are summed for every partition whose result was read here,
		            	// including one recorded as failed because all of its items carried
		            	// exception text.
		            	totalMatches += ksaresult.ksaMatches;
		                // The budget is reduced by all items received, failed ones included, and
		                // floored at 0: with 500 left and 120 items back, the next partition may
		                // return 380.
		                maxresults = maxresults - ksaresult.items.size(); if (maxresults < 0) maxresults = 0;

	                    // Columns keep the order in which they are first reported, without
	                    // duplicates.
	                    for (String col : (List<String>)(List<?>)ksaresult.columns){
		                    if (!columns.contains(col))
		                    {
		                        columns.add(col);
		                    }
	                    }
	                }
	            }
            }
            // Rows are sorted before caching, and the sort key is cached beside them, so
            // lookupQuery re-sorts only when a later request asks for another column.
            sortList(rows,sortColumn);
            // Rows are cached only when a query id was issued. The session's whole subtree is
            // dropped first, so rows from an earlier query or range do not survive under the new
            // id.
            if (newQueryId != null) {
                GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionId, true);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/okPartitions", okPartitions);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/failedPartitions", failedPartitions);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/totalMatches", totalMatches);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/sort", sortColumn);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/savedQuery", query);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/queryId", new Long(newQueryId).toString());
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/columns", columns);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/" + gridName + "/" + mapName + "/" + fromPart + "/" + toPart, rows);
        
            }
            else {
                // An unsaved query leaves the saved one in place and keeps its own figures beside
                // it, for this reply.
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/unsaved/okPartitions", okPartitions);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/unsaved/failedPartitions", failedPartitions);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/unsaved/totalMatches", totalMatches);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/unsaved/columns", columns);
            }

            // Both saved and unsaved runs refresh this session's timestamp and trigger the sweep
            // of idle sessions.
            updateTimestampAndCleanContext(sessionId);
        }
        
        
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
        return rows;
        
    }
    
    /**
     * Returns the cached rows when the saved query text and id both equal the request's and rows
     * exist for the same grid, map and partition range. Otherwise it returns null, or runs the
     * query afresh when createIfNotFound is true; every caller in this class passes false. A hit
     * refreshes the session's timestamp, and a changed sort column re-sorts the cached list in
     * place and stores it back.
     */
    private static List<GridRow> lookupQuery(boolean createIfNotFound, String sessionId, String query, String queryId, Session s, AgentManager agentManager, String gridName, String mapName, int fromPart, int toPart, String sortColumn, boolean showValues) throws TransactionCallbackException, ObjectGridException, ObjectGridRuntimeException, Exception 
    {
        String methodName = "lookupQuery";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");

    	List<GridRow> rows = null;
        String savedQueryObject  = (String)GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/savedQuery");
        String savedQueryIdObject = (String)GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/queryId");
        // The text is checked first, so a session with no saved query returns no rows without its
        // id being compared.
        if ((savedQueryObject != null && savedQueryObject.equals(query)) && savedQueryIdObject.equals(queryId)) {
            rows = (List<GridRow>)GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/" + gridName + "/" + mapName + "/" + fromPart + "/" + toPart);
        }
        if (rows == null)
        {
            if (createIfNotFound) {
                rows = executeQuery(new Long(System.currentTimeMillis()).toString(), query, s, agentManager, gridName, mapName, sessionId, fromPart, toPart, sortColumn, showValues);
            }
        }
        else
        {
            updateTimestampAndCleanContext(sessionId);
        }
        
        if (rows != null && sortColumn != null)
        {
            String sortObject = (String)GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/sort");
            // The default sort is the empty string, which executeQuery also caches, so requests
            // without a sort skip this block. An unrecognized column is still stored, although
            // sortList leaves the order unchanged.
            if (sortObject == null || !sortObject.equals(sortColumn))
            {
                GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionId + "/sort");
                sortList(rows,sortColumn);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/sort", sortColumn);
                
                GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionId + "/" + gridName + "/" + mapName + "/" + fromPart + "/" + toPart);
                GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/" + gridName + "/" + mapName + "/" + fromPart + "/" + toPart, rows);
            }
        }
        
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
        return rows;
        
    }
    
    /**
     * Copies rows start through start+count-1 into "items", stopping at the end of the list. For
     * example, start 20 and count 10 over 25 rows gives rows 20 to 24. numRows is always the full
     * list size. The templates and dependencies fields are added only when some partition reported
     * those columns. The columns and match count are read from the cache under sessionId.
     */
    private static void addRowsToData(JSONObject jsonOutput, List<GridRow> rows, String sessionId, int start, int count) {
        String methodName = "addRowsToData";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
        
        jsonOutput.put("identifier", "id");
        JSONArray items = new JSONArray();
        List<String> columns = (List<String>)GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/columns");
        for (int i = start ;i < start + count && i < rows.size();i++) {
            GridRow row = rows.get(i);
            JSONObject item = new JSONObject();
            item.put("key", row.getKey());
            item.put("value", row.getValue());
            item.put("partition", row.getPartition());

            item.put("id", row.getId());
            if (columns.contains("templates"))
                item.put("templates", row.getTemplates());
            if (columns.contains("dependencies"))
                item.put("dependencies", row.getDependencies());
            items.add(item);
        }
        
        jsonOutput.put("numRows", rows.size());
        jsonOutput.put("items", items);
        jsonOutput.put("totalMatches", GlobalContext.zget("/tmp/viewCahceGrid/" + sessionId + "/totalMatches"));
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
    }
    
    /**
     * Tries the catalog servers from /appliance/catalogServers in list order and opens a client
     * view of gridName on the first that accepts the connection. Because the method is
     * synchronized, concurrent requests connect one at a time. When every server throws
     * ConnectException, the last one is rethrown. With an empty list nothing is tried and the
     * returned map holds nulls.
     */
    private static synchronized Map<String,Object> lookupObjectGrid(ClientClusterContext ccc, ObjectGridManager ogm, String gridName, String map) throws ConnectException 
    {
    	String methodName = "lookupObjectGrid";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
    	ObjectGrid grid = null;
    	
        List<Map<String, String>> catalogServers = (List<Map<String, String>>)GlobalContext.zget("/appliance/catalogServers");

        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Attempting to connect to: " + catalogServers);
        for (java.util.Iterator<Map<String, String>> it = catalogServers.iterator(); it.hasNext();) 
        {
            Map<String, String> catalogServer = it.next();
            
            String connectString = catalogServer.get("hostName") + ":" + catalogServer.get("orbPort");
            
            // The client security configuration is read again for each server attempt and passed
            // to connect, so the same credentials apply to every catalog server tried.
            com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration props = RouterHelperFactory.getRouterHelper().getUserClientConfig();
            
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "ClientSecurityContext props: " + (props !=null && props.getCredentialGeneratorProps() != null? props.getCredentialGeneratorProps() : null));
            
            try 
            {
                ogm = ObjectGridManagerFactory.getObjectGridManager();

                ccc = ogm.connect(connectString, props, null);

                // The client grid is configured without near caches, plugins or object query, so
                // reads are not answered from a local near cache.
                IObjectGridConfiguration config = (IObjectGridConfiguration)com.ibm.websphere.objectgrid.config.ObjectGridConfigFactory.createObjectGridConfiguration(gridName);
                config.disableNearCacheForAllMaps();
                config.disablePlugins();
                config.disableObjectQuery();
                config.setStripEntityClassesEnabled(true);
                
                grid = ogm.getObjectGrid(ccc, gridName, config);
                // The first catalog server that answers serves the request.
                break;
            } 
            catch (ConnectException e) 
            {
                LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "failed @832 ",e);
                if (it.hasNext()) 
                {
                    continue;
                }

                throw e;
            }

        }
        HashMap<String, Object> m = new HashMap();
        m.put("clientGrid", grid);
        m.put("ccc", ccc);
        m.put("objectGridManager", ogm);
    	LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
        return m;
    }
    
    /**
     * Finds the map by name or, for a dynamic map, through the last template whose pattern matches
     * the name. It returns -1 when neither exists.
     */
    private static int getHighestPartitionNumber(ObjectGrid grid, String mapId) 
    {
    	String methodName = "getHighestPartitionNumber";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
    	int numOfPartitions = 0;
        BackingMap m = grid.getMap(mapId);
        if (m == null) {
            List<String> templateNames = ((com.ibm.ws.objectgrid.ObjectGridImpl)grid).getTemplateMapNames();
            for (String templateName : templateNames) {
                if (TemplateComparison.matchesMapName(templateName, mapId)) {
                    m = ((com.ibm.ws.objectgrid.ObjectGridImpl)grid).getTemplateMap(templateName);
                }
            }
         }

        if (m == null) 
        {
            LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "backing map was null");
            LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
            return -1;
        }
        int highestPartition = 0;
        // Partition style 1 takes the largest id from the cluster's session handle manager, so ids
        // 4, 9 and 2 give 9. Any other style returns the partition count less one, so 13
        // partitions give 12.
        if (((com.ibm.ws.objectgrid.PartitionManagerImpl)m.getPartitionManager()).getPartitionStyle() == 1) {
            int[] partitions = com.ibm.ws.objectgrid.corba.cluster.ClusterStore.instance().getSessionHandleManager(((com.ibm.ws.objectgrid.ObjectGridImpl)grid).getDomainName(), grid.getName(), m.getMapSetName()).getPartitionIds();
            highestPartition = partitions[0];
            for (int i = 1; i < partitions.length; i++) 
            {
                if (partitions[i] > highestPartition) 
                    highestPartition = partitions[i];
            }
        } 
        else 
        {
            highestPartition = m.getPartitionManager().getNumOfPartitions() - 1;
        }
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
        return highestPartition;
    }
    
    /**
     * The timestamp is deleted and written again before the sweep runs, so the calling session is
     * fresh when its age is checked and survives.
     */
    private static void updateTimestampAndCleanContext(String sessionId)
    {
        String methodName = "updateTimestampAndCleanContext";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
        GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionId + "/timestamp");
        GlobalContext.zput("/tmp/viewCahceGrid/" + sessionId + "/timestamp", new Long(System.currentTimeMillis()));
        removeOldQueriesFromGlobalContext();
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
    }
    
    /**
     * Sweeps every session in the cache. A session without a timestamp is purged at once, and one
     * whose timestamp is more than 10 minutes old is purged with its whole subtree.
     */
    private static void removeOldQueriesFromGlobalContext()
    {
        String methodName = "removeOldQueriesFromGlobalContext";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
        Set<String> set= new HashSet<String>();
        List<String> paths = (List<String>)GlobalContext.zlistAll("/tmp/viewCahceGrid");
        for (String path : paths)
        {
            // strip the "/tmp/viewCahceGrid/" prefix
            String sessionID = path.substring(19);
            // Only the first path segment after the prefix names the session: abc/timestamp gives
            // abc. The set removes the repeats caused by each session having many paths.
            if (sessionID.indexOf("/") > 0) 
                sessionID = sessionID.substring(0,sessionID.indexOf("/"));
            
            
            set.add(sessionID);
        }
        String[] list = set.toArray(new String[0]);
        
        for (int i = 0;i<list.length;i++)
        {
            String sessionID = list[i];
        
            Long timestamp = (Long)GlobalContext.zget("/tmp/viewCahceGrid/" + sessionID + "/timestamp");
            if (timestamp != null) 
            {
                // Age is converted from milliseconds to minutes: 660000 ms is 660 seconds, or 11
                // minutes, which is over 10 and purges the session. A session exactly 10 minutes
                // old is kept.
                long timeDiff = System.currentTimeMillis() - timestamp.longValue();
                double seconds = timeDiff * 0.001;
                double minutes = seconds * 0.01666666666666666666666666666667;
                LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Minutes for " + sessionID + ": " + minutes);
                if (minutes > 10.0D)
                {
                    GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionID, true);
                    LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Purged: " + sessionID);
                }
                
            }
            else
            {
                GlobalContext.zdelete("/tmp/viewCahceGrid/" + sessionID, true);
            }
        }
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
    }
    
    /**
     * Sorts in place with the comparator that sortColumn names, where a leading minus means
     * descending. Null or any other value leaves the order unchanged.
     */
    private static void sortList(List<GridRow> rows, String sortColumn) {
    	String methodName = "sortList";
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Enter");
        if (sortColumn != null) {
            if(sortColumn.equals("key")){
                Collections.sort(rows, new GridRowIncreasingKeyComparator());
            }
            else if(sortColumn.equals("partition")){
                Collections.sort(rows, new GridRowIncreasingPartitionComparator());
            }
            else if(sortColumn.equals("value")){
                Collections.sort(rows, new GridRowIncreasingValueComparator());
            }
            else if(sortColumn.equals("-key")){
                Collections.sort(rows, new GridRowDescendingKeyComparator());
            }
            else if(sortColumn.equals("-partition")){
                Collections.sort(rows, new GridRowDescendingPartitionComparator());
            }
            else if(sortColumn.equals("-value")){
                Collections.sort(rows, new GridRowDescendingValueComparator());
            }
        }
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Return sorted list: "+rows);
        LogHelper.log(logger, Level.FINER, CLASS_NAME,methodName, "Exit");
    }
    
	/**
	 * Walks the cause chain, starting with e itself, and reports whether any link is an
	 * InvalidCredentialException; a null argument gives false.
	 */
	private static boolean containsInvalidCredentialsException(Throwable e) {
		while (e != null) {
			if (e instanceof InvalidCredentialException)
				return true;
			e = e.getCause();
		}
		return false;
	}
}
