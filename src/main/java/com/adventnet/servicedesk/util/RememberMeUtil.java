/*
 * Keeps persistent "remember me" login state for a servlet application: rows in the
 * RememberMeDetails table keyed by user and a browser-plus-OS label, paired with cookies named
 * "_rem", "febbc30d" and a "mesdp"-prefixed hash. addRememberMeDetails inserts a placeholder row
 * and puts its USERID and REMEMBERMEID in the session. updateRememberMeDetails then fills that row
 * with a fresh random id, token id and token, and writes the cookies. hasValidAuthToken finds the
 * row through the "febbc30d" cookie and recomputes the name and value of the "mesdp" cookie from
 * row fields, so the row and the cookies must change together. Other methods delete rows and
 * expire cookies, flag rows older than a configured day count, and check "ADSTFA_" cookies against
 * the ADSTFATrust table.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RememberMeUtil {

	/**
	 * Shared by all instances; most messages are logged at FINE, while getUserAgentFromDB logs at
	 * INFO.
	 */
	private static Logger logger = Logger.getLogger(RememberMeUtil.class.getName());
	
	/**
	 * Is "remember me" checkbox checked / enabled in login page.
	 */
	public boolean isEnabled(HttpServletRequest request) throws Exception{

		logger.log(Level.FINE, "inside of ---> isEnabled method from RememberMeUtil : {0}", request.getParameter("checkbox"));
		// Only the exact value "checkbox" counts; an absent parameter gives null and therefore
		// false.
		return "checkbox".equals(request.getParameter("checkbox"));
	}
	
	/**
	 * Does user has entry in RememberMeDetails.
	 */
	public boolean isRememberMeEnabled(HttpServletRequest request) throws Exception{

		logger.log(Level.FINE, "inside of ---> isRememberMeEnabled method from RememberMeUtil");
		// Matches the session's current user and the agent label from getUserAgentFromDB, which
		// prefers the label stored on the cookie-linked row over one derived from the header.
		Criteria cri = new Criteria(Column.getColumn("RememberMeDetails", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("RememberMeDetails", "USERAGENT"), getUserAgentFromDB(request), QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("RememberMeDetails", cri);
		// containsTable is used here and throughout as the "at least one row found" test.
		if(dObject.containsTable("RememberMeDetails")){
			logger.log(Level.FINE, "isRememberMeEnabled : true");
			return true;                
		}
		return false;
	}
	
	/**
	 * Returns RememberMeDetails for the unique id in the request cookie.
	 */
	public DataObject getRememberMeDetails(HttpServletRequest request) throws Exception{

		// The "febbc30d" cookie carries the USERUNIQUEID that updateRememberMeDetails generated,
		// so this lookup finds at most the row that cookie was issued for.
		String guID = getCookieValue(request, "febbc30d");
		logger.log(Level.FINE, "inside of ---> getRememberMeDetails method from RememberMeUtil, guID : {0}", guID);
		Criteria cri = new Criteria(Column.getColumn("RememberMeDetails", "USERUNIQUEID"), guID, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("RememberMeDetails", cri);
	}
	
	/**
	 * Checks if existing auth token is valid.
	 */
	public boolean hasValidAuthToken(HttpServletRequest request) throws Exception{

		return hasValidAuthToken(request, getRememberMeDetails(request));
	}
	
	/**
	 * Checks if existing auth token is valid.
	 */
	private boolean hasValidAuthToken(HttpServletRequest request, DataObject dObject) throws Exception{

		logger.log(Level.FINE, "inside of ---> hasValidAuthToken method from RememberMeUtil");
		// Only the first row is used; USERUNIQUEID is a fresh random value on each rotation.
		if(dObject.containsTable("RememberMeDetails")){
			Row rowObj = dObject.getFirstRow("RememberMeDetails");
			// ISVALID is set true by updateRememberMeDetails and false by
			// removeExpiredRememberMeDetails once a row is too old.
			boolean isValid = (Boolean)rowObj.get("ISVALID");
			if(isValid){
				String secondaryCookieName = null;
				String userAgent = (String)rowObj.get("USERAGENT");
				String loginName = ServiceDeskUtil.getInstance().getLoginNameFor((Long)rowObj.get("USERID")).toString();
				String userUniqueID = (String)rowObj.get("USERUNIQUEID");
				if((userAgent != null) && (userUniqueID != null) && (loginName != null)){
					// The cookie name is the first 10 hex characters of the SHA-256 of agent
					// label, login name and unique id, the same formula updateRememberMeDetails
					// uses when it writes the cookie; placeholder rows hold "-" here, so no
					// matching cookie is expected.
					secondaryCookieName = encryptData(userAgent+loginName+userUniqueID).substring(0, 10);
				}
				String secondaryCookieValue = secondaryCookieName != null ? getCookieValue(request, "mesdp"+secondaryCookieName) : null;
				logger.log(Level.FINE, "secondaryCookieName : {0};", secondaryCookieName);
				if(secondaryCookieValue != null){
					String authToken = (String)rowObj.get("AUTHTOKEN");
					Long lastAuthTime = (Long)rowObj.get("LASTAUTHENTICATEDTIME");
					// The expected value is the hash of AUTHTOKEN followed by
					// LASTAUTHENTICATEDTIME in decimal, which is exactly what
					// updateRememberMeDetails writes; every rotation changes both, so a cookie
					// from before the last rotation no longer matches.
					if(secondaryCookieValue.equals(encryptData(authToken+lastAuthTime.toString()))){
						logger.log(Level.FINE, "######cookie verified");
						// On a match the user and row id go into the session so that
						// updateRememberMeDetails can find and rotate this row.
						request.getSession().setAttribute("matchedUserId", rowObj.get("USERID"));
						request.getSession().setAttribute("rememberMeID", rowObj.get("REMEMBERMEID"));
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if a trusted browser enrollment exists for the logged in user.
	 */
	public boolean hasValidTFACookie(HttpServletRequest request) {
		
		// Any exception, for example from the user lookup, leaves the result false.
		boolean isValid = false;
		try {
			Long loginId = ServiceDeskUtil.getInstance().getLoginId();
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			// Valid means the two-factor helper returns a non-null enrollment id for this request,
			// login name and domain.
			isValid = ADSTwoFactorAuthenticatorUtil.getBrowserEnrollmentId(request, loginName, domainName) != null ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}

	/**
	 * Deletes existing TFA cookies if does not exist in database.
	 */
	public void handleTFACookieDeletion(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				String cookieName = cookie.getName();
				// Only cookies whose names start with "ADSTFA_" are checked; the value is fetched
				// again by name, and getCookieValue returns the first cookie with that name.
				if (cookieName.startsWith("ADSTFA_")) {
					String cookieValue = this.getCookieValue(request, cookieName);
					if (!isValidTFACookie(cookieValue)) {
						this.deleteCookie(request, response, cookieName);
					}
				}
			}
		}
	}
	
	/**
	 * Checks if TFA cookie exist in database.
	 */
	public boolean isValidTFACookie(String cookieValue) {
		
		Long enrollmentId = null;
		try {
			// The cookie value is decrypted with CipherUtil and parsed as JSON; a null value, a
			// failed decrypt or bad JSON ends in the catch and returns false.
			JSONObject cookieParams = new JSONObject(CipherUtil.decrypt(cookieValue));
			if (cookieParams.has("tfa_token")) {
				String tableName = "ADSTFATrust";
				Criteria criteria = new Criteria(Column.getColumn(tableName, "TFA_TRUST_TOKEN"), cookieParams.get("tfa_token").toString(), QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
				// A value without a "tfa_token" key, or a token with no ADSTFATrust row, leaves
				// enrollmentId null and gives false.
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(tableName);
					enrollmentId = (Long) row.get("ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return enrollmentId != null;
	}
	
	/**
	 * Gives the hex encoded sha-256 hash of the given value.
	 */
	public String encryptData(String secretData) throws Exception{
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset, so agent labels or login names with
			// non-ASCII characters hash by that charset.
			md.update(secretData.getBytes());
			byte byteData[] = md.digest();
	 
			//convert the byte to hex format method 
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading one,
				// keeping leading zeros: byte 0x0a becomes 0x10a, "10a", then "0a". The result is
				// 64 lowercase hex characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			logger.log(Level.FINE, "inside of ---> encryptData from RememberMeUtil");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null is returned only after an exception; callers take substring(0, 10) of the result
		// directly.
		return null;
	}
	
	/**
	 * Adds the "remember me" details to database.
	 */
	public void addRememberMeDetails(HttpServletRequest request, Long userId, String authenticationType) throws Exception{

		// The stored agent is the "browser-OS" label from getUserAgent, not the raw header, and it
		// forms part of the row's key.
		String userAgent = getUserAgent(request.getHeader("User-Agent"));
		logger.log(Level.FINE, "inside of ---> addRememberMeDetails from RememberMeUtil, USERID : {0}; USERAGENT : {1}", new Object[]{userId, userAgent});
		Row rowObj = null;
		Criteria criteria = new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("RememberMeDetails", "USERAGENT"), userAgent, QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("RememberMeDetails", criteria);
		// A row is inserted only when none exists for this user and label; an existing row is
		// reused unchanged.
		if(!dObject.containsTable("RememberMeDetails")){
			// "-" marks a row that updateRememberMeDetails has not filled yet;
			// addOrRemoveDetailsAfterSuccess deletes such rows when an insert fails.
			String emptyData = "-"; 
			dObject = DataAccessUtil.getInstance().constructDataObject();
			rowObj = new Row("RememberMeDetails");
			rowObj.set("USERID", userId);
			rowObj.set("USERUNIQUEID", emptyData);
			rowObj.set("AUTHTOKENID", emptyData);
			rowObj.set("AUTHTOKEN", emptyData);
			rowObj.set("CREATEDTIME", System.currentTimeMillis());
			rowObj.set("LASTAUTHENTICATEDTIME", System.currentTimeMillis());
			rowObj.set("IPADDRESS", request.getRemoteAddr());
			rowObj.set("USERAGENT", userAgent);
			rowObj.set("AUTHENTICATION_TYPE", authenticationType);
			dObject.addRow(rowObj);
			// Reassigned so that the getFirstRow below, and its REMEMBERMEID, are read from the
			// DataObject returned by add.
			dObject = DataAccessUtil.getInstance().add(dObject);
		}
		rowObj = dObject.getFirstRow("RememberMeDetails");
		// updateRememberMeDetails reads rememberMeID from the session to locate this row, so this
		// must run before it.
		request.getSession().setAttribute("matchedUserId", rowObj.get("USERID"));
		request.getSession().setAttribute("rememberMeID", rowObj.get("REMEMBERMEID"));
		return;
	}
	
	/**
	 * Removes the "remember me" details for the given user.
	 */
	public void removeRememberMeDetails(HttpServletRequest request, Long userId) throws Exception{

		// The label comes from the cookie-linked row when there is one, so the delete targets that
		// row's agent even when the current header yields a different label.
		String userAgent = getUserAgentFromDB(request);
		logger.log(Level.FINE, "inside of ---> ###removeRememberMeDetails from RememberMeUtil, USERID : {0}; USERAGENT : {1}", new Object[]{userId, userAgent});
		Criteria criteria = new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("RememberMeDetails", "USERAGENT"), userAgent, QueryConstants.EQUAL);
		DataAccessUtil.getInstance().delete(criteria);
	}
	
	
	/**
	 * Removes the "remember me" details and cookies for the current request.
	 */
	public void removeRememberMeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

		try{
			String cookieValue = getCookieValue(request, "febbc30d");
			logger.log(Level.FINE, "inside of ---> ###removeRememberMeDetails from RememberMeUtil, febbc30d cookieValue : {0};", cookieValue);
			if(cookieValue != null){
				DataObject dObject = getRememberMeDetails(request);
				// The cookie's id may no longer match a row; the fallback first adds the client IP
				// to user and agent, and only if that finds nothing drops the IP condition.
				if(!dObject.containsTable("RememberMeDetails")){
					/*
					 * Fall back to user agent, user and IP address, then to user agent and user only
					 */
					Criteria criteria = new Criteria(Column.getColumn("RememberMeDetails", "USERAGENT"), getUserAgentFromDB(request), QueryConstants.EQUAL);
					criteria = criteria.and(Column.getColumn("RememberMeDetails", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
					dObject = DataAccessUtil.getInstance().get("RememberMeDetails", criteria.and(Column.getColumn("RememberMeDetails", "IPADDRESS"), request.getRemoteAddr(), QueryConstants.EQUAL));  
					if(!dObject.containsTable("RememberMeDetails")){
						dObject = DataAccessUtil.getInstance().get("RememberMeDetails", criteria);  
					}
				}
				// The private overload does nothing when every lookup came back empty.
				removeRememberMeDetails(dObject, request, response);
			}
			else{ 
				/*
				 * LocalAuth
				 */
				if(getCookieValue(request, "username") != null){
					// The five local-auth cookies are expired only when a "username" cookie is
					// present.
					deleteCookie(request, response, "username");
					deleteCookie(request, response, "password");
					deleteCookie(request, response, "signedin");
					deleteCookie(request, response, "localAuthWithDomain");
					deleteCookie(request, response, "domainname");
				}
			}
		}
		catch(Exception e){
			// Failures are printed and swallowed, so a logout that calls this goes on.
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the "remember me" details for the given user.
	 */
	private void removeRememberMeDetails(DataObject dObject, HttpServletRequest request, HttpServletResponse response) throws Exception{

		try{
			logger.log(Level.FINE, "inside of ---> ###removeRememberMeDetails from RememberMeUtil, dObject : {0};", dObject);
			if(dObject.containsTable("RememberMeDetails")){
				Row rowObj = dObject.getFirstRow("RememberMeDetails");
				deleteCookie(request, response, "_rem");
				deleteCookie(request, response, "febbc30d");
				// The "mesdp" name is rebuilt from row fields with the creation formula, which is
				// why it is computed before the row is deleted.
				deleteCookie(request, response, "mesdp"+encryptData((String)rowObj.get("USERAGENT")+ServiceDeskUtil.getInstance().getLoginNameFor((Long)rowObj.get("USERID"))+rowObj.get("USERUNIQUEID")).substring(0, 10));
				// Deleting by REMEMBERMEID removes only this row, leaving the user's rows for
				// other agents.
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), rowObj.get("REMEMBERMEID"), QueryConstants.EQUAL));
				// The session no longer points at the deleted row.
				request.getSession().removeAttribute("rememberMeID");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates cookie with the given detail and with the specified validity.
	 */
	public void createCookie(HttpServletResponse response, String cookieName, String cookieValue, int validity) throws Exception{

		try{
			logger.log(Level.FINE, "inside of ---> createCookie from RememberMeUtil, cookieName : {0};", cookieName);
			Cookie cookie = new Cookie(cookieName, cookieValue);
			cookie.setPath("/");
			// Validity is in days: 45 gives 3,888,000 seconds, 0 gives an immediately expired
			// cookie, and the int product overflows above 24,855 days.
			cookie.setMaxAge(86400 * validity);
			// HttpOnly keeps these cookies out of reach of page scripts.
			cookie.setHttpOnly(true);
			response.addCookie(cookie);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the cookie.
	 */
	public void deleteCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) throws Exception{

		logger.log(Level.FINE, "inside of ---> deleteCookie from RememberMeUtil, cookieName : {0};", cookieName);
		deleteCookie(request, response, cookieName, true);
	}
	
	/**
	 * Deletes the cookie.
	 */
	public void deleteCookie(HttpServletRequest request, HttpServletResponse response, String cookieName, boolean isExactMatch) throws Exception{

		try{
			logger.log(Level.FINE, "inside of ---> ####deleteCookie from RememberMeUtil, cookieName : {0};", cookieName);
			Cookie[] cookies = request.getCookies();
			if((cookies != null) && (cookieName != null)) { 
				for (Cookie cookie : cookies) {
					// A cookie is expired by sending the request's cookie back with path "/" and
					// max age 0; the path matches the one createCookie sets. In prefix mode every
					// cookie whose name starts with cookieName is expired.
					if(isExactMatch && cookieName.equals(cookie.getName())){
						cookie.setPath("/");
						cookie.setMaxAge(0);
						response.addCookie(cookie);
					}
					else if(!isExactMatch && cookie.getName().startsWith(cookieName)){
						cookie.setPath("/");
						cookie.setMaxAge(0);
						response.addCookie(cookie);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes all of the user's remember-me rows before MDHUsers ends the sessions; no cookies
	 * change, since there is no response here.
	 */
	public void removeAllActiveSessions(Long userId) throws Exception{
		logger.log(Level.FINE, "inside of ---> removeAllActiveSessions from RememberMeUtil, userId : {0};", userId);
		removeRememberMeDetails(userId);
		MDHUsers.getInstance().removeAllActiveSessions(userId);
		return;
	}
	
	/**
	 * Left-joins AaaLogin to AaaAccount on LOGIN_ID for the given USER_ID and returns the first
	 * ACCOUNT_ID, or null when no account row comes back.
	 */
	public Long getAccountID(Long userID) throws Exception{
		Long accountID = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
		sql.addSelectColumn(new Column("AaaLogin", "*"));
		sql.addSelectColumn(new Column("AaaAccount", "*"));
		sql.addJoin(new Join("AaaLogin", "AaaAccount",new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"),userID, QueryConstants.EQUAL));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("AaaAccount")){
			accountID = (Long)dObject.getFirstValue("AaaAccount", "ACCOUNT_ID");
		}
		return accountID;
		
	}
	/**
	 * Removes the details from database.
	 */
	public void removeRememberMeDetails(Long userId) throws Exception{

		try{
			logger.log(Level.FINE, "inside of ---> ##removeRememberMeDetails from RememberMeUtil, userId : {0};", userId);
			// Deletes every row of the user, whatever the agent; errors are printed and swallowed.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the expired "remember me" details as invalid.
	 */
	public void removeExpiredRememberMeDetails() throws Exception{

		try{
			logger.log(Level.FINE, "inside of ---> removeExpiredRememberMeDetails from RememberMeUtil");
			// All rows are loaded, but only these columns; ISVALID is included so it can be
			// changed and written back.
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RememberMeDetails"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "REMEMBERMEID"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "USERID"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "CREATEDTIME"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "LASTAUTHENTICATEDTIME"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "ISVALID"));  
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if(dObject.containsTable("RememberMeDetails")){
				Long currentTime = System.currentTimeMillis();
				Row rowObj = null;
				Long createdTime = null;
				Long lastAuthTime = null;
				Long expiryTime = null;
				Long expiryDays = null;
				// 45 days applies when the cached global config has no JUNK_COOKIE_EXPIRE_DATE
				// entry.
				Long maxExpiryDays = 45L;
				DataObject cookieDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SECURITY_SETTINGS", QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "JUNK_COOKIE_EXPIRE_DATE", QueryConstants.EQUAL));
				Row daysRow = cookieDO.getRow("GlobalConfig", crit);
				if(daysRow != null){
					// A non-numeric value throws, is caught below, and then no row is marked.
					maxExpiryDays = Long.parseLong(daysRow.get("PARAMVALUE").toString());
				}
				for(Iterator it=dObject.getRows("RememberMeDetails"); it.hasNext();){
					rowObj = (Row)it.next();
					createdTime = (Long)rowObj.get("CREATEDTIME");
					lastAuthTime = (Long)rowObj.get("LASTAUTHENTICATEDTIME");
					expiryTime = currentTime - createdTime;
					// Integer division floors, so 45 days and 23 hours counts as 45 and is not
					// above a limit of 45; at 46 full days the row is marked. Age runs from
					// CREATEDTIME, so rotating tokens does not extend it.
					expiryDays = (expiryTime)/(86400 * 1000);  // converting milliseconds to days
					if(expiryDays > maxExpiryDays){
						// Rows are marked invalid rather than deleted, and hasValidAuthToken then
						// rejects them.
						rowObj.set("ISVALID", false);
						dObject.updateRow(rowObj);
					}
				}
				// One update call writes all rows changed in the loop.
				DataAccessUtil.getInstance().update(dObject);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives cookie value.
	 */
	public String getCookieValue(HttpServletRequest request, String name) throws Exception{

		logger.log(Level.FINE, "inside of ---> getCookieValue from RememberMeUtil, cookieName : {0};", name);
		Cookie[] cookies = request.getCookies();
		// Returns null when there are no cookies or no match; with duplicate names the first one
		// wins.
		if(cookies != null){
			for(Cookie obj : cookies){
				if(obj.getName().equals(name)){
					return obj.getValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Updates the cookies and database details.
	 */
	public void updateRememberMeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

		try{
			// The row id is the one placed in the session by addRememberMeDetails or
			// hasValidAuthToken; an absent attribute gives null.
			Long rememberMeID = request.getSession().getAttribute("rememberMeID") != null ? Long.valueOf(request.getSession().getAttribute("rememberMeID").toString()) : null;
			logger.log(Level.FINE, "inside of ---> updateRememberMeDetails from RememberMeUtil, rememberMeID : {0};", rememberMeID);
			DataObject dObject = DataAccessUtil.getInstance().get("RememberMeDetails", new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), rememberMeID, QueryConstants.EQUAL));
			if(dObject.containsTable("RememberMeDetails")){
				Row rowObj = dObject.getFirstRow("RememberMeDetails");
				String oldGUID = (String)rowObj.get("USERUNIQUEID");
				Long authenticatedTime = System.currentTimeMillis();
				String userAgent = getUserAgent(request.getHeader("User-Agent"));
				// A random UUID with its dashes removed, giving 32 hex characters.
				String guID = UUID.randomUUID().toString().replaceAll("-", "");
				// The token id is the first 10 hex characters of the hash of agent label, session
				// login name and new id; the token is the hash of that id followed by the current
				// time.
				String authtokenId = encryptData(userAgent+ServiceDeskUtil.getInstance().getLoginName()+guID).substring(0, 10);
				String authtoken = encryptData(authtokenId+authenticatedTime.toString());
				rowObj.set("AUTHTOKENID", authtokenId);
				rowObj.set("USERUNIQUEID", guID);
				rowObj.set("AUTHTOKEN", authtoken);
				rowObj.set("LASTAUTHENTICATEDTIME", authenticatedTime);
				rowObj.set("IPADDRESS", request.getRemoteAddr());
				rowObj.set("USERAGENT", userAgent);
				rowObj.set("ISVALID", true);
				dObject.updateRow(rowObj);
				DataAccessUtil.getInstance().update(dObject);
				// For a freshly added row oldGUID is "-", which is non-null, so the deletes run
				// and simply find no matching cookies.
				if(oldGUID != null){
					deleteCookie(request, response, "febbc30d");
					deleteCookie(request, response, "mesdp"+encryptData(userAgent+ServiceDeskUtil.getInstance().getLoginNameFor((Long)rowObj.get("USERID")).toString()+oldGUID).substring(0, 10));
				}
				/*
				 * Cookie validity in days, 45 by default
				 */
				int expireDateForCookie = 45, totalNoOfExpireDys = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS", "45"));
				// Days left are the configured days minus whole days since CREATEDTIME: with 45
				// configured and a row created 10.5 days ago, idle is 10 and the cookies last 35
				// days.
				if(totalNoOfExpireDys > 0) 
				{
					Long createdTime = (Long)dObject.getFirstRow("RememberMeDetails").get("CREATEDTIME");
					Long idleDays = (authenticatedTime - createdTime)/(86400 * 1000);  // converting milliseconds to days
					expireDateForCookie = totalNoOfExpireDys - idleDays.intValue();
				}
				else
				{
					// A zero or negative setting is copied through, so the check below writes no
					// cookies.
					expireDateForCookie = totalNoOfExpireDys;
				}
			
				// Cookies are also skipped once a row is at least as old as the configured days.
				if(expireDateForCookie > 0)
				{
					createCookie(response, "_rem", Boolean.TRUE.toString(), expireDateForCookie);
					createCookie(response, "febbc30d", guID, expireDateForCookie);
					// The value is the hash of the new token followed by the same time stored in
					// LASTAUTHENTICATEDTIME, which is what hasValidAuthToken recomputes.
					createCookie(response, "mesdp"+encryptData(userAgent+ServiceDeskUtil.getInstance().getLoginNameFor((Long)rowObj.get("USERID")).toString()+guID).substring(0, 10), encryptData(authtoken+authenticatedTime), expireDateForCookie);
				}
				if(getCookieValue(request, "username") != null){
					/*
					 * Deleting Local authentication cookie values 
					 */
					deleteCookie(request, response, "username");
					deleteCookie(request, response, "password");
					deleteCookie(request, response, "signedin");
					deleteCookie(request, response, "localAuthWithDomain");
					deleteCookie(request, response, "domainname");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	  
	/**
	 * Reduces a User-Agent header to "browser-OS" using UserAgentReader, putting "Unknown Browser"
	 * or "Unknown OS" in place of a missing part; a null header gives "Unknown Browser-Unknown
	 * OS", and if parsing throws the raw header is returned unchanged.
	 */
	public String getUserAgent(String userAgentData) throws Exception{ 

		try{
			if(userAgentData != null){
				UserAgentReader userAgentParser = new UserAgentReader(userAgentData);
				String separator = "-";
				userAgentData = (userAgentParser.getBrowserName() == null ? "Unknown Browser" : userAgentParser.getBrowserName()) + separator + (userAgentParser.getBrowserOperatingSystem() == null ? "Unknown OS" : userAgentParser.getBrowserOperatingSystem());
			}
			else{
				logger.log(Level.INFO, "####'User-Agent' headers is NULL from HTTP Request..");
				userAgentData = "Unknown Browser-Unknown OS";
			}
			logger.log(Level.FINE, "inside of ---> getUserAgent from RememberMeUtil, userAgentData : {0};", new Object[]{userAgentData});
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return userAgentData;
	}
	
	public boolean isServerStarted() throws Exception{
		// Returns the static flag that ServiceDeskUtil holds.
		return ServiceDeskUtil.iS_SERVICE_STARTED;
	}
	
	/**
	 * Finds AaaLogin rows by NAME; the domain is used only when more than one row shares that
	 * name. A single row is returned whatever the domain, several rows with a null domain give the
	 * first row, and no row gives null.
	 */
	public Long getUserId(String loginName, String domainName) throws Exception{
		
		DataObject dObject = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		Long userId = null; 
		if(dObject.containsTable("AaaLogin")){
			if((dObject.size("AaaLogin") > 1) && (domainName != null)){
				userId = (Long) dObject.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			}
			else{
				userId = (Long) dObject.getFirstRow("AaaLogin").get("USER_ID");
			}
		}
		return userId;
	}
	
	/**
	 * Prefers the agent label stored on the row linked to the "febbc30d" cookie, and falls back to
	 * the label derived from the current header.
	 */
	private String getUserAgentFromDB(HttpServletRequest request) throws Exception{

		String userAgentFromHeader = request.getHeader("User-Agent");
		logger.log(Level.INFO, "inside of ---> getUserAgent from RememberMeUtil, userAgentFromHeader : {0};", userAgentFromHeader);
		String userAgent = getUserAgent(userAgentFromHeader);
		logger.log(Level.INFO, "####Trimed#### userAgent : {0};", userAgent);
		DataObject dObject = getRememberMeDetails(request);
		if(dObject.containsTable("RememberMeDetails")){
			userAgent = (String)dObject.getFirstRow("RememberMeDetails").get("USERAGENT");
		}
		return userAgent;
	}
	
	/**
	 * True only when the login resolves to a user, the cookie pair verifies, and the row belongs
	 * to that same user; verification already stores session attributes even when the users
	 * differ.
	 */
	public boolean hasValidAuthTokenAndMatches(HttpServletRequest request, String loginName, String domain) throws Exception{
		
		Long loginUserId = getUserId(loginName, domain);
        if(loginUserId==null) { return false; }
        
        DataObject dObject = getRememberMeDetails(request);
        boolean hasValidAuthToken = this.hasValidAuthToken(request, dObject);
        if(!hasValidAuthToken) { return false; }
        // Always holds at this point, since hasValidAuthToken returns true only when the table is
        // present.
        if(dObject.containsTable("RememberMeDetails")){
			Row rowObj = dObject.getFirstRow("RememberMeDetails");
			Long rememberMeUserId = (Long)rowObj.get("USERID");
			return ( loginUserId.equals(rememberMeUserId) );                
		}
		return false;
	}
	
	public boolean isUserAllowedToLogin(HttpServletRequest request, String loginName, String domainName, DataObject accountDO) throws Exception {
		Long userId = getUserId(loginName, domainName);
        if(userId==null) { return false; }
        
        int portalCount = MDHSettings.getInstance().getAccessiblePortals(userId).size();
		// A locked account, a required captcha or no accessible portals each refuse the login and
		// remove the row for this user and agent.
		if( (request.getAttribute("account_locked")!=null) || ( (new LoginUtil()).isCaptchaAuthEnabled(request, accountDO)) || (portalCount==0) ){
			removeRememberMeDetails(request,userId);
	        request.setAttribute("AUTHENTICATE_BYEPASS", false);
	        if(portalCount==0) request.setAttribute("user_not_in_any_portal","true");
	        return false;
		}
		return true;
	}
	
	public void addOrRemoveDetailsAfterSuccess(HttpServletRequest request, String loginName, String domainName, String authenticationType) throws Exception {
		Long userId = getUserId(loginName, domainName);
        if(userId==null) { return; }
        // With the checkbox checked a placeholder row is ensured; otherwise the user's row for
        // this agent is removed.
        if(isEnabled(request)){
        	try{
        		addRememberMeDetails(request, userId, authenticationType);
        	}
        	catch(DataAccessException dae){
        		// After a DataAccessException from the insert, every placeholder row (USERUNIQUEID
        		// "-") of any user is deleted and the insert is tried once more; a second failure
        		// reaches the caller.
        		logger.log(Level.INFO, "Exception thrown while addRememberMeDetails : {0}",dae.getMessage());
        		/*
        		 * Remove the placeholder rows and retry the insert
        		 */
        		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERUNIQUEID"), "-", QueryConstants.EQUAL));
        		addRememberMeDetails(request, userId, authenticationType);
        	}
        }
        else{
        	removeRememberMeDetails(request, userId);
        }
	}
	
    public boolean isLocalAuthenticationDisabled() throws Exception{
		// Returns true only when local authentication is off and at least one of LDAP, AD or SAML
		// is on; any other combination gives false.
		if(ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()){ return false; }
		if(!(AuthenticationUtil.isLdapAuthEnabled()) && !(AuthenticationUtil.isAdAuthEnabled()) && !(SamlUtil.isSamlEnabled())){ return false; }
		return true;
	}
}
