/*
 * Adds help-desk rules around the parent security filter's request checks. For each request it
 * normalizes the path and looks up the matching URL and action rules. It then sends users with an
 * expired password to the change-password page and decides whether the request acts on the
 * organization (ESM) level or on one portal, loading that help-desk context into the thread-local.
 * Requests that fail the remote-server, portal, requester or rebrand checks are redirected to the
 * auth error page. After the parent filter runs, any security exception it left on the request is
 * turned into a localized message. Throttle violations are also written to a history table, with
 * repeats skipped through an in-memory cache, and can be pushed to organization admins as
 * notifications.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.LRUMap;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The only instance state is the throttle history cache below, which is shared by all requests
 * this filter instance handles.
 */
public class SdpSecurityFilter extends SecurityFilter{

	private static final Logger LOGGER = Logger.getLogger(SdpSecurityFilter.class.getPackage().getName());

	/**
	 * Names of custom attributes read from the matched action rule; each check below compares
	 * their string values, such as "true", "false", "all" or a comma-separated portal list.
	 */
	private static final String CUSTOM_ATTR_REMOTE_SERVER = "remote_server";
	private static final String CUSTOM_ATTR_ALLOWED_PORTALS = "allowed_portals";
	private static final String CUSTOM_ATTR_STATIC_FILES = "static_files";
	private static final String CUSTOM_ATTR_IS_ESM = "is_esm";
	private static final String CUSTOM_ATTR_USER_TYPE = "user_type";
	private static final String TWO_FACTOR_ACTION_URI = "/RestAPI/TwoFactorAction";
	private static final String LOGOUT_URI = "/jsp/Logout.jsp";
	/**
	 * Used with String.matches, so it must match the whole path: "/api/v3/portals" and
	 * "/api/v3/portals/12" match, "/api/v3/portals/abc" does not.
	 */
	private static final String PORTAL_UPDATE_URI = "/api/v3/portals(/[0-9]+)?";
	private static final String ESM_DIRECTORY_URI = "/ESM.do";
	private static final String CHANGE_PWD_URI = "/changePwd.do";
	private static final String AJAX_SERVLET_URI = "/servlet/AJaxServlet";  
	private static final String APIV3_URI = "/api/v3";
	private static final String MULTIPART = "multipart";
	private static final String JSESSIONIDSSO = "JSESSIONIDSSO";
	private static final String ERRORMSG = "ErrorMsg";
	private static final String ERROR = "ERROR";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String PUT = "PUT";
	private static final String ALL = "all";
	private static final String PASSWORD_EXPIRED = "password_expired";
	private static final String FILENAME = "filename";
	private static final String REQUESTER = "Requester";
	private static final String SECURITY = "security";
	private static final String THROTTLE_EXCEED = "throttle-exceed";

	/**
	 * Category and key of the global setting that turns on push notifications to organization
	 * admins when a throttle is exceeded.
	 */
	private static final String SECURITY_SETTINGS = "SECURITY_SETTINGS"; 
	private static final String PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION = "PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION";

	private static final String X_FORWARDED_FOR = "X-Forwarded-For";
	/**
	 * Redirect target with the view mode, unlike CHANGE_PWD_URI, which is the bare path compared
	 * against the request.
	 */
	private static final String CHANGEPWD_URI = "/changePwd.do?mode=view";
	private static final String AUTHENTICATION_PUBLIC = "public";
	private static final String VIOLATION_MSG = "sdp.admin.url.access.violation.type.detail";
	private static final String CUSTOM_ATTR_IS_REBRAND = "rebrand";


	/**
	 * If the parent cannot load its security configuration, the error goes to both the inherited
	 * lowercase logger and the console, and the JVM exits with status zero, so the server does not
	 * keep running without the rules.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			super.init(filterConfig);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
			logger.log(Level.INFO,e.getMessage());
			ConsoleOut.println("========== SECURITY XML SCHEMA ERROR ==========");
			ConsoleOut.println(e.getMessage());
			System.exit(0);
		}
	}

	/**
	 * Runs the help-desk checks before the parent filter; any redirect here returns at once, so
	 * neither the parent filter nor the chain runs for that request.
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {		
		LOGGER.log(Level.INFO,"****************** Inside of SdpSecurityFilter class ******************");
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String uri = SecurityUtil.getRequestPath(request);
		// Drops one trailing slash except for the root, so "/ESM.do/" becomes "/ESM.do" and
		// matches both the rule lookup and the exact path comparisons below.
		uri = (!"/".equals(uri) && uri.endsWith("/")) ? uri.substring(0, uri.length() - 1) : uri;
		SecurityFilterProperties securityFilterConfig = super.getInitParameters();
		// A null rule skips every custom check, but the request still reaches the parent filter at
		// the end.
		URLRule urlRule = securityFilterConfig.getURLRule(uri);
		if(urlRule!=null){
			String actionParamValue = null;
			// The action parameter lets one URL map to several action rules, chosen by HTTP method
			// together with that parameter's value.
			String actionParamName = urlRule.getActionParamName();
			if(actionParamName != null){
				actionParamValue = request.getParameter(actionParamName);
			}
			ActionRule actionRule = urlRule.getActionRule(request.getMethod(), actionParamValue);			
			if(actionRule != null){
				LOGGER.log(Level.INFO,"RequestURI :::"+uri+"  ,   action rule path ::: "+actionRule.getPath()+"  ,   actionParamName ::: "+actionParamName+";   ,\tactionParamValue ::: "+actionParamValue);

				// Rules marked as static files skip the password-expiry redirect and the ESM
				// context setup.
				if(!"true".equals(actionRule.getCustomAttribute(CUSTOM_ATTR_STATIC_FILES))) {
					// getSession() creates a session when none exists, so the attribute lookup
					// never sees a null session.
					String isPwdExpired = (String)request.getSession().getAttribute(PASSWORD_EXPIRED);
					// The change-password page, AJAX servlet, two-factor action and logout stay
					// reachable; without these exceptions the user could not change the password
					// or leave, and would be redirected over and over.
					if(TRUE.equals(isPwdExpired) && !uri.equals(CHANGE_PWD_URI) && !uri.equals(AJAX_SERVLET_URI) && !uri.equals(TWO_FACTOR_ACTION_URI) && !uri.equals(LOGOUT_URI)) {		//NO I18N
						response.sendRedirect(CHANGEPWD_URI);
						return;
					}

					// ESM VALIDATION
					validateESMCustomAttribute(request, response, uri, actionRule);
				}

				//IAM SSO logged in user uses the password auth type for API calls
				if(request.getSession().getAttribute(JSESSIONIDSSO) != null && actionRule.isAPI()) {			
					// Set on the request before super.doFilter runs, so the auth type is in place
					// when the parent filter authenticates the API call.
					request.setAttribute("ZSEC_AUTH_TYPE", Authenticator.AUTH_TYPE.PASSWORD.getValue());
				}

				// USED FOR REMOTE SERVER AND PORTAL EXCEPTION
				if(validateCustomAttribute(request, response, uri, actionRule)){
					response.sendRedirect("/jsp/AuthError.jsp?"+ERRORMSG+"=sdp.common.header.autherror");							
					return;
				}
			} else{
				// Missing rules are only logged; the parent filter still applies its own handling.
				LOGGER.log(Level.INFO,"ActionRule can not be NULL for the URI : "+uri);
			}
		} else {
			LOGGER.log(Level.INFO,"URLRule can not be NULL for the URI : "+uri);
		}
		super.doFilter(req, res, fc);
		// Runs after the whole chain returns and reads the exception the parent may have stored on
		// the request, using the normalized path.
		handlingException(request,uri,urlRule);
	}

	// ESM VALIDATION
	private void validateESMCustomAttribute(HttpServletRequest request, HttpServletResponse response, String uri, ActionRule actionRule){
		// Runs only when the organization-admin and MDH settings are both on. A negative help-desk
		// id marks the organization (ESM) level and a positive id marks a single portal; the sign
		// is decided from the PORTALID cookie, the request and the rule's roles.
		if(MDHSettings.getInstance().isOrganizationAdmin() && MDHSettings.getInstance().isMDHSetup()) {
			// Starts from the help desk already set on the thread-local for this request.
			Long portalId = MDHThreadLocal.getHelpdesk();
			Boolean isOrgAdminOperation = Boolean.FALSE;

			// FETCH PORTAL COOKIE FOR PAGE LOAD, LOGIN, LOGOUT SCENARIO
			String value = getCookieValue(request, "PORTALID"); //NO I18N
			// An ESM cookie (negative value) with no PORTALID parameter flips the context to
			// negative, unless the user is logging in. Example: cookie "-3" and help desk 3 give
			// -3. A non-numeric cookie makes Long.valueOf throw, and nothing catches it here.
			if(value != null && Long.valueOf(value) < 0 && request.getParameter("PORTALID") == null) { //NO I18N
				if(!Boolean.valueOf((String) request.getAttribute("isUserLoggingIn"))){
					portalId = -portalId;
				}
			} else if(PUT.equals(request.getMethod()) && uri.matches(PORTAL_UPDATE_URI)){	// PORTAL FIRST CREATION SCENARIO
				portalId = -portalId;
			}

			if(portalId != null){
				// Public authentication with no roles marks a page usable without login.
				boolean isNonLoginURL = (AUTHENTICATION_PUBLIC.equalsIgnoreCase(actionRule.getAuthentication()) && 
						actionRule.getRoles() == null);

				/* ESM URLs and public URLs are validated in the else part.
				 * Other URLs without roles are checked through the is_esm custom attribute. */
				if(!isNonLoginURL && actionRule.getRoles() == null &&   //NO I18N
						!TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_ESM))){  //NO I18N
					if(portalId < 0){
						LOGGER.log(Level.INFO, "Cookie changed from ESM to Portal : URL ::: "+uri);
						changePortal(-portalId, response);
					}
				} else{				
					// Arrays.asList gives a fixed-size view; the list is only read here.
					List<String> allowedRoles = new ArrayList<String>();
					if(actionRule.getRoles() != null){
						allowedRoles = Arrays.asList(actionRule.getRoles());
					}

					Boolean isESMurl = false;
					Boolean isPortlUrl = false;

					//API Authentication  checking the ESM's and Portal's API URLs
					if(isAPICall(uri)){
						if(!isReqContainsPortalInfo(request)){
							if(TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_ESM))){
								isESMurl = true;
							}else{
								isPortlUrl = true;
							}
						}
					}

					// The request can count as organization-level when: the URL is public, it is
					// an ESM API URL, the roles include SDOrgAdmin or Common_Role, or an org-admin
					// implied role is present and the URL is not a portal API URL.
					if(isNonLoginURL || isESMurl || allowedRoles.contains("SDOrgAdmin")||(MDHUsers.getInstance().containsOrgAdminImpliedRole(allowedRoles) && !isPortlUrl)||allowedRoles.contains("Common_Role")){    //NO I18N

						// A rule whose only role is SDOrgAdmin is always organization-level, and
						// opening the ESM directory sets the cookie to the negative id, so 3
						// becomes "-3".
						if(allowedRoles.size() == 1 && allowedRoles.get(0).equals("SDOrgAdmin")){	//NO I18N
							isOrgAdminOperation = Boolean.TRUE;

							// IF ESM URL IS ACCESSED, THEN COOKIE SHOULD BE CHANGED FROM PORTAL TO ESM
							if(ESM_DIRECTORY_URI.equals(uri)){
								changePortal(-Math.abs(portalId), response);
							}
						} else if(MDHSettings.getInstance().isPureRestAPICall(request) ? //NO I18N
								!isReqContainsPortalInfo(request):
									(portalId < 0)){
							isOrgAdminOperation = Boolean.TRUE;
						}
					} 
				}			
			}

			// An organization operation loads the negated absolute id (3 gives -3). Otherwise the
			// thread-local help desk is reloaded as it was, so the sign flips above only take
			// effect through this branch and the cookie.
			if(isOrgAdminOperation){
				MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
				MDHThreadLocal.loadHelpdeskDetails(-Math.abs(portalId));
			} else{
				MDHThreadLocal.loadHelpdeskDetails(MDHThreadLocal.getHelpdesk());
			}
		}
	}

	// USED FOR REMOTE SERVER AND PORTAL EXCEPTION
	private boolean  validateCustomAttribute(HttpServletRequest request, HttpServletResponse response, String uri, ActionRule actionRule){
		// Returns true to reject the request. The checks run in order and the first failure
		// returns, and any exception during them also counts as a failure.
		try {
			// On a remote server, non-API URLs must set remote_server to something other than
			// "false"; leaving the attribute unset rejects the request.
			if(ServiceDeskUtil.getInstance().isRemoteServer() && !this.isAPICall(uri) && (actionRule.getCustomAttribute(CUSTOM_ATTR_REMOTE_SERVER) == null || FALSE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_REMOTE_SERVER)))){
				LOGGER.log(Level.INFO,"\n\n************************** REMOTE SERVER EXCEPTION STARTS **************************\n\n");
				LOGGER.log(Level.INFO,"******** Remote server check is missing for requested url ********");
				LOGGER.log(Level.INFO,"RequestURI ::: "+uri);
				LOGGER.log(Level.INFO,"ActionRule :::"+actionRule);
				LOGGER.log(Level.INFO,"\n\n************************** REMOTE SERVER EXCEPTION ENDS **************************\n\n");
				return true;
			} 

			// allowed_portals is split on commas without trimming, so "a,b" admits "a" and "b",
			// but "a, b" admits "a" and " b". The check is skipped under the SCP license.
			if(actionRule.getCustomAttribute(CUSTOM_ATTR_ALLOWED_PORTALS) != null && !ServiceDeskUtil.isSCPLicense()){
				String portals = actionRule.getCustomAttribute(CUSTOM_ATTR_ALLOWED_PORTALS);
				String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
				
				String [] arrOfPortals = portals.split(",");
				if(!Arrays.asList(arrOfPortals).contains(portalShortName)){
					LOGGER.log(Level.INFO,"\n\n************************** PORTAL EXCEPTION STARTS **************************\n\n");
					LOGGER.log(Level.INFO,"******** Configured portals are not matched for requested url ********");
					LOGGER.log(Level.INFO,"RequestURI ::: "+uri);
					LOGGER.log(Level.INFO,"ActionRule :::"+actionRule);
					LOGGER.log(Level.INFO,"\n\n************************** PORTAL EXCEPTION ENDS **************************\n\n");
					return true;
				}
			}

			// USER TYPE CHECK USED FOR REQUESTER LOGIN
			if(MDHThreadLocal.getUserId()!=null && REQUESTER.equals(ServiceDeskUtil.getInstance().getUserType(MDHThreadLocal.getUserId()))){
				boolean validate_user_type = true;

				// Under the MSP license, requester account managers are exempt on rules that
				// require inventory, problem or report roles.
				if(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){ //No I18N
					List<String> allowedRoles = new ArrayList<String>();
					if(actionRule.getRoles() != null){
						allowedRoles = Arrays.asList(actionRule.getRoles());
						boolean isManageReportsRole = allowedRoles.contains("ViewReports") || allowedRoles.contains("CreateReports") || allowedRoles.contains("ModifyReports") || allowedRoles.contains("DeleteReports"); //No I18N
						if(allowedRoles != null && 
								(allowedRoles.contains("ViewInventoryWS") || allowedRoles.contains("ViewProblems") || isManageReportsRole)){	//NO I18N
							validate_user_type = false;
						}
					} 
				}
				if(validate_user_type && (actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE) == null || !ALL.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE)))){
					LOGGER.log(Level.INFO,"=======================================================");
					LOGGER.log(Level.INFO,"'"+ uri +"' is not availble for requester login.");
					LOGGER.log(Level.INFO,"=======================================================");
					// For API calls a 4002 failure body is written to the response as well as
					// returning true.
					if(this.isAPICall(uri)){	
						SDPAPIUtil.writeFailureResponse(response, 4002,ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.unauthorized"),null);	//NO I18N
					}

					return true;
				}
			}

			// When the product is rebranded, rules whose rebrand attribute equals "zmon" are
			// blocked.
			if(RebrandUtil.getInstance().isRebrand() && actionRule.getCustomAttribute(CUSTOM_ATTR_IS_REBRAND) != null && "zmon".equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_REBRAND))) {	//NO I18N
				LOGGER.log(Level.INFO,"=======================================================");
				LOGGER.log(Level.INFO,"'"+ uri +"' is not availble for rebranded version.");
				LOGGER.log(Level.INFO,"=======================================================");
				if(this.isAPICall(uri)){	
					SDPAPIUtil.writeFailureResponse(response, 4002,ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.unauthorized"),null);	//NO I18N
				}

				return true;
			}
		} catch (Exception e) {
			// Any failure while checking, such as a missing resource bundle, rejects the request
			// rather than letting it through.
			e.printStackTrace();
			LOGGER.log(Level.INFO,"Custom attribute validation could not be completed for the URI : "+uri);
			return true;
		}

		// VALIDATION PASSED WILL BE RETURN FALSE
		return false;
	}

	/**
	 * Returns the value of the first cookie with this name, or null when the name is null, the
	 * request has no cookies or none match.
	 */
	private String getCookieValue(HttpServletRequest req, String cookieName){
		Cookie[] cookies = req.getCookies();
		if(cookieName != null && cookies != null){
			for(Cookie c : cookies){
				if(cookieName.equals(c.getName())){
					return c.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Writes PORTALID with path "/" so every page sees it; max age -1 makes it a browser-session
	 * cookie.
	 */
	private void changePortal(Long portalId, HttpServletResponse response){
		Cookie c = new Cookie("PORTALID", portalId.toString());	//NO I18N
		c.setPath("/");	//NO I18N
		c.setMaxAge(-1);
		response.addCookie(c);
	}

	/**
	 * Checks the parameter first, then the header, and only a positive number counts. "0" in the
	 * parameter falls through to the header, while a non-numeric parameter throws, skips the
	 * header check and returns false.
	 */
	private Boolean isReqContainsPortalInfo(HttpServletRequest httprequest){
		try{
			if(httprequest.getParameter("PORTALID") != null && Long.valueOf(httprequest.getParameter("PORTALID")) >0){		// No I18N
				return Boolean.TRUE;
			}			
			//Portal id may also be sent as a request header
			else if(httprequest.getHeader("PORTALID") != null && Long.valueOf(httprequest.getHeader("PORTALID")) > 0){	// No I18N
				return Boolean.TRUE;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}

	/**
	 * A plain prefix test on the normalized path against "/api/v3".
	 */
	private Boolean isAPICall(String uri){	
		Boolean toReturn = false;

		if(uri.startsWith(APIV3_URI)){
			toReturn = true;
		}
		return toReturn;
	}

	/**
	 * Acts only when the parent filter stored an IAMSecurityException under its class name. The
	 * error code picks a resource-bundle message, the unknown-exception text is the default, and
	 * the result is stored as the ErrorMsg attribute for the error page.
	 */
	private void handlingException(HttpServletRequest request, String uri, URLRule urlRule) {
		if(request.getAttribute(IAMSecurityException.class.getName()) != null) {
			SDResourceBundle bnd = null;
			try {
				bnd = ServiceDeskUtil.getInstance().getResourceBundleObject(request);
			} catch (Exception e) {
				e.printStackTrace();
			}

			LOGGER.log(Level.INFO,"\n\n************************** SECURITY EXCEPTION **************************\n\n" );

			IAMSecurityException ex = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
			String errorCode = ex.getErrorCode();
			String errorMessage = bnd.getString("sdp.vulnerability.error.unknownexception.msg");
			// A rule whose allowed regex is named "filename" gets the file-name message; any other
			// pattern mismatch names the failing parameter.
			if(errorCode.equals("PATTERN_NOT_MATCHED")) {
				if(FILENAME.equals(ex.getParameterRule().getAllowedValueRegex())) {
					errorMessage=bnd.getString("sdp.security.filname.notmatched");
				} else {
					errorMessage=bnd.getString("sdp.security.pattern.notmatched", new String[] { ex.getParameterName() });
				}
			} else if(errorCode.equals("EXTRA_PARAM_FOUND") || errorCode.equals("EXTRA_PARAM_LIMIT_EXCEEDED")) {
				errorMessage=bnd.getString("sdp.security.extraparam.limit.exceeded");
			} else if(errorCode.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE")) {
				errorMessage=bnd.getString("sdp.security.filesize.morethan.allowedsize");
			} else if(errorCode.equals("MORE_THAN_MAX_OCCURANCE")){
				errorMessage=bnd.getString("sdp.security.morethan.max.occurance");
			} else if(errorCode.equals("UNAUTHORISED")){
				errorMessage=bnd.getString("sdp.common.header.autherror");
			} else if(errorCode.equals("INVALID_CSRF_TOKEN")){
				// When the CSRF cookie is missing or differs from the sdpcsrfparam value, the
				// session is treated as gone; if they match, the generic auth error is shown.
				String csrfCookie = getCookieValue(request, "sdpcsrfcookie");	//NO I18N
				if(csrfCookie == null || !csrfCookie.equals(request.getParameter("sdpcsrfparam"))) {	//NO I18N
					//If cookie is removed in Portal or time out happen in ESM
					errorMessage=bnd.getString("sdp.admin.orgrole.messages.failure.nosession");
				} else{
					errorMessage=bnd.getString("sdp.common.header.autherror");
				}
			} else if(errorCode.equals("UNABLE_TO_PARSE_DATA_TYPE") || errorCode.equals("DATATYPE_NOT_MATCHED")){						
				// The message names the parameter and the data type its rule expects.
				errorMessage=bnd.getString("sdp.security.datatype.notmatched",new String[] { ex.getParameterName(), ex.getParameterRule().getDataType() });
			} else if(errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")){						
				errorMessage=bnd.getString("sdp.security.empty.value.notallowed",new String[] { ex.getParameterName() });
			} else if(errorCode.equals("INVALID_FILE_EXTENSION")){						
				errorMessage=bnd.getString("sdp.security.invalid.extension");
			} else if(errorCode.equals("UNMATCHED_FILE_CONTENT_TYPE")){						
				errorMessage=bnd.getString("sdp.security.invalid.contenttype");
			} else if(errorCode.equals("EMPTY_FILE_NOT_ALLOWED")){
				errorMessage=bnd.getString("sdp.common.minattach.message");
			} else if(errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")){
				errorMessage=bnd.getString("sdp.security.empty.value.notallowed",new String[] { ex.getParameterName() });
			} else if(errorCode.equals("REMOTE_IP_LOCKED")){					
				errorMessage=bnd.getString("sdp.security.toomany.attempt.blocked");										
			}else if(errorCode.equals("INVALID_FILE_EXTENSION")) {
				String[] allowedExtn=null;
				if(urlRule!=null){
					String actionParamValue = null;
					String actionParamName = urlRule.getActionParamName();

					if(actionParamName != null){
						actionParamValue = request.getParameter(actionParamName);
					}
					LOGGER.log(Level.INFO,"actionParamName ::: "+actionParamName+"; actionParamValue ::: "+actionParamValue);
					ActionRule actionRule = urlRule.getActionRule(request.getMethod(),actionParamValue);
					LOGGER.log(Level.INFO,"actionRule ::: "+actionRule);
					if(request.getContentType()!=null && request.getContentType().startsWith(MULTIPART) && actionRule!=null && actionRule.getUploadFileRuleList()!=null && !actionRule.getUploadFileRuleList().isEmpty()) {
						@SuppressWarnings("unchecked")
						Collection<UploadFileRule> ruleColl =  actionRule.getUploadFileRuleList();
						Iterator<?> itr = ruleColl.iterator();
						UploadFileRule rule = (UploadFileRule)itr.next();
						allowedExtn=rule.getAllowedExtensions();
					}
				}
				if(allowedExtn!=null) {
					errorMessage=bnd.getString("sdp.security.invalid.file.extension.allowed.extension", allowedExtn);				
				} else {
					errorMessage=bnd.getString("sdp.security.invalid.file.extension");
				}												
			} else if(errorCode.equals("EMPTY_FILE_NOT_ALLOWED")){
				errorMessage=bnd.getString("sdp.security.empty.file.not.allowed");					
			} else if(errorCode.equals("AUTHENTICATION_FAILED")){
				errorMessage=bnd.getString("sdp.api.authentication.failed");
			} else if(errorCode.equals("URL_FIXED_THROTTLES_LIMIT_EXCEEDED")||errorCode.equals("URL_LIVE_THROTTLES_LIMIT_EXCEEDED")||errorCode.equals("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED")||errorCode.equals("URL_THROTTLES_LIMIT_EXCEEDED")) {
				// All four throttle-limit codes share one message, and the violation may also be
				// recorded below.
				errorMessage=  bnd.getString("sdp.security.threshold.blocked");

				//To capture throttle exceeding details with all details and push notification for organization admins

				if(request.getDispatcherType()!=null && !ERROR.equals(request.getDispatcherType().toString())) { // Should exclude error forward. IAMSecurityException will be in request object even for error dispatcher from the web.xml
					// TreeMap iteration starts at the smallest key, so the rule with the lowest
					// key is the one recorded.
					TreeMap<Long, ThrottleRule> throttleDetailsMap = ex.getURLAccessInfo().getThrottlesRule().getThrottleRuleMap();
					Long key = throttleDetailsMap.keySet().iterator().next();
					ThrottleRule throttleRule = throttleDetailsMap.get(key);
					String actionParamValue = null;
					if(urlRule!=null){
						String actionParamName = urlRule.getActionParamName();
						if(actionParamName != null){
							actionParamValue = request.getParameter(actionParamName);
						}
					}

					IAMSecurityException iamException = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());

					// The client IP is the first comma-separated entry of X-Forwarded-For when
					// that header is present, otherwise the socket's remote address.
					captureThrottleExceedingHistory(throttleRule, uri,actionParamValue, request.getMethod(), MDHThreadLocal.getUserId(), request.getHeader(X_FORWARDED_FOR)!=null?request.getHeader(X_FORWARDED_FOR).split(",")[0]:request.getRemoteAddr(),iamException);

				}

			} else if(errorCode.equals("VIRUS_DETECTED")) {
				errorMessage=  bnd.getString("sdp.av.scan.error.message");
			} else if(errorCode.equals("MORE_THAN_MAX_LENGTH")) {
				errorMessage = bnd.getString("sdp.security.maxlength.error");
			}
			LOGGER.log(Level.INFO, "=======================================================");
			LOGGER.log(Level.INFO,"ZOHO Security Error Message : " + errorMessage);
			LOGGER.log(Level.INFO, "=======================================================");
			LOGGER.log(Level.INFO,"\n\n***************************************************************************************\n\n");
			// Stored even when no code matched, in which case the page gets the unknown-exception
			// text.
			request.setAttribute(ERRORMSG, errorMessage);
		}
	}


	/*To capture throttle exceeding details*/
	private void captureThrottleExceedingHistory(ThrottleRule throttleRule, String requestURI, String actionParamValue, String httpMethod, Long loggedInUserId, String ipAddress, IAMSecurityException iamException) {
		// Adds a history row only when this violation is not already inside the rule's lock
		// period. The notification setting is read as a boolean string. Exceptions are printed and
		// swallowed, so recording can never change the response.
		try {
			if(!isAlreadyAnExceedingURI(throttleRule, requestURI,loggedInUserId,actionParamValue, httpMethod,ipAddress,iamException)) {
				Row historyRow = new Row("ThrottleExceedingHistory");	//NO I18N
				historyRow.set("THRESHOLD", throttleRule.getThreshold());	//NO I18N
				historyRow.set("DURATION", throttleRule.getDuration());	//NO I18N
				historyRow.set("URL", requestURI);	//NO I18N
				historyRow.set("IP",ipAddress);		//NO I18N
				historyRow.set("HTTP_METHOD",httpMethod);	//NO I18N
				historyRow.set("OPERATION_VALUE",actionParamValue);	//NO I18N				
				historyRow.set("OPERATIONTIME", iamException.getAccessInfoLock().getViolatedTimeInMillis());	//NO I18N				
				historyRow.set("USERID", loggedInUserId);	//NO I18N
				historyRow.set("VIOLATION_TYPE", VIOLATION_MSG);		//NO I18N

				DataObject historyObject = ResourcesUtil.getInstance().constructDataObject();
				historyObject.addRow(historyRow);
				ResourcesUtil.getInstance().add(historyObject);
				if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION, SECURITY_SETTINGS))) {
					sendThrottleExceedPushNotification(historyRow.getLong("LOG_ID"), loggedInUserId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a violation key to the time of the last recorded violation, so repeated hits in the
	 * lock period skip the database query.
	 */
	LRUMap<String, Long> throttleExceedingHistoryCache = new LRUMap<>(50, null);

	private boolean isAlreadyAnExceedingURI(ThrottleRule throttleRule, String requestURI,Long loggedInUserId, String actionParamValue, String httpMethod, String ipAddress, IAMSecurityException iamException) throws Exception{

		// The cast assumes a rolling-window rule; any other rule type throws here, and the caller
		// catches it.
		RollingWindowThrottleRule rollingWinThr = (RollingWindowThrottleRule) throttleRule;		
		Long lockPeriod = rollingWinThr.getLockPeriod(); 		// Lock period of the rolling window rule
		// A null operation value becomes the text "null", and anonymous users are keyed by IP.
		// Example: "/api/v3/requests", null, "GET", user 5 gives "/api/v3/requestsnullGET5".
		String cacheThresholdKey = requestURI+actionParamValue+httpMethod+(loggedInUserId==null? ipAddress:loggedInUserId);
		Long throttleExceedOldTime = throttleExceedingHistoryCache.get(cacheThresholdKey);
		Long throttleExceedCurrentTime = iamException.getAccessInfoLock().getViolatedTimeInMillis();

		// On a cache miss, the newest matching history row is read instead: sorted by
		// OPERATIONTIME descending, limited to one row, and matched on IP for anonymous users or
		// on user id otherwise, plus URL, operation value and method.
		if(throttleExceedOldTime == null){

			Criteria criteria = null;
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ThrottleExceedingHistory"));	//NO I18N
			sql.addSelectColumn(Column.getColumn("ThrottleExceedingHistory", "*"));	//NO I18N
			SortColumn sc = new SortColumn(Column.getColumn("ThrottleExceedingHistory", "OPERATIONTIME"), false);	//NO I18N
			sql.addSortColumn(sc);

			if(loggedInUserId==null) {
				criteria =  new Criteria(Column.getColumn("ThrottleExceedingHistory", "IP"), ipAddress, QueryConstants.EQUAL);	//NO I18N
			} else {
				criteria =  new Criteria(Column.getColumn("ThrottleExceedingHistory", "USERID"), loggedInUserId, QueryConstants.EQUAL);	//NO I18N
			}
			criteria = criteria.and(Column.getColumn("ThrottleExceedingHistory", "URL"), requestURI, QueryConstants.EQUAL);	//NO I18N
			criteria = criteria.and(Column.getColumn("ThrottleExceedingHistory", "OPERATION_VALUE"),actionParamValue, QueryConstants.EQUAL);	//NO I18N
			criteria = criteria.and(Column.getColumn("ThrottleExceedingHistory", "HTTP_METHOD"), httpMethod, QueryConstants.EQUAL);	//NO I18N

			sql.setCriteria(criteria);
			sql.setRange(new Range(0, 1));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			// No earlier row means this is a new violation; the cache is left empty for this key.
			if(!dataObject.containsTable("ThrottleExceedingHistory")) {	//NO I18N
				return Boolean.FALSE;
			}
			throttleExceedOldTime = dataObject.getFirstRow("ThrottleExceedingHistory").getLong("OPERATIONTIME");	//NO I18N

			throttleExceedingHistoryCache.put(cacheThresholdKey, throttleExceedOldTime);

		}


		// Once the lock period has passed since the last recorded violation, the current time is
		// cached and false is returned so a new row is written. Example: old time 1000 and lock
		// 600 allow recording again after 1600. Inside the period, the cached time is kept
		// unchanged.
		if((throttleExceedOldTime + lockPeriod) < System.currentTimeMillis()) {// not a thresholded URL
			throttleExceedingHistoryCache.put(cacheThresholdKey, throttleExceedCurrentTime);
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}


	/* 
	 * To Send push notification when URL access violated for processing */
	private void sendThrottleExceedPushNotification(Long moduleId,Long loggedInUserId) throws Exception{
		// Builds one DynamicNotifications row plus a UserNotifications row for each organization
		// admin other than the user who hit the limit.
		ArrayList<?> orgAdminIds = MDHSettings.getInstance().getAllOrganizationAdmins();
		if(!orgAdminIds.isEmpty()) {
			DataObject notificationObject  = ResourcesUtil.getInstance().constructDataObject();
			Row notificationRow = new Row("DynamicNotifications");	//NO I18N
			notificationRow.set("MODULEID", moduleId);	//NO I18N
			notificationRow.set("MODULE", SECURITY);	//NO I18N
			notificationRow.set("NOTIFY_TIME", System.currentTimeMillis());	//NO I18N
			notificationRow.set("NOTIFY_TYPE", THROTTLE_EXCEED);	//NO I18N
			notificationRow.set("OWNERID", loggedInUserId);	//NO I18N
			notificationObject.addRow(notificationRow);

			Long orgAdminId = null;
			for(Object orgAdminIdObj : orgAdminIds) {
				orgAdminId = (Long)orgAdminIdObj;
				// Long.equals returns false for a null user id, so every admin is notified when
				// the violator is anonymous.
				if(!orgAdminId.equals(loggedInUserId)){
					Row users_notifyRow = new Row("UserNotifications");	//NO I18N
					// Each user row is linked to the notification through the notification row's
					// DYNAMICNOTIFICATIONID value.
					users_notifyRow.set("DYNAMICNOTIFICATIONID", notificationRow.get("DYNAMICNOTIFICATIONID"));	//NO I18N
					users_notifyRow.set("USERID", orgAdminId);	//NO I18N
					notificationObject.addRow(users_notifyRow);
				}
			}
			// Nothing is saved when the only admin is the violator, and the notification cache is
			// updated only when the saved object contains the notification.
			if(notificationObject.containsTable("UserNotifications")) {
				DataObject dataObject = ResourcesUtil.getInstance().add(notificationObject);
				if(dataObject.containsTable("DynamicNotifications")) {
					NotificationOperationHandler.getInstance().updateUserNotificationsCache(dataObject);
				}
			}
		}
	}
}
