/*
 * Runs one scheduled report job. It returns at once if the "Disable_All" config value says so.
 * Otherwise it waits for a process-wide running flag held on the ReportUtil singleton, then reads
 * the schedule row and generates every report mapped to it into memory. The results are emailed
 * (inline HTML, attachments, or a password-protected zip per recipient), written to a folder, or
 * both. generateReport sets the instance fields reportTitle, moduleId and the row count, level and
 * limit, and executeTask and getReportStabilityNote read them after each call, so reading them
 * only makes sense after a generation. The finally block releases the flag and the thread-local
 * context.
 */
package com.adventnet.servicedesk.report.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ScheduledReportTask is a Scheduled task implementation.
 */
public class ScheduledReportTask implements Task {
	
	/**
	 * Holds "NA" until a report is generated. After that it holds the latest title set by
	 * generateReport, executeTask or the zip naming step, and the failure mails show whatever
	 * value it has at that moment.
	 */
	private String reportTitle = "NA";
	/**
	 * Set by generateReport from the report's MODULE_ID; it decides whether the API report
	 * generators or the designer is used.
	 */
	private Long moduleId = 0L;
	
	static Logger logger = Logger.getLogger(ScheduledReportTask.class.getName());
	
	/**
	 * These three are copied from per-user report properties at the end of each generateReport
	 * call and keep the last report's values. A null row count skips the no-data check, and any
	 * null skips the stability note.
	 */
	private Integer reportRowCount = null;
	private Integer reportLevel = null;
	private Long reportRowLimit = null;
	
	/**
	 * Only logs the name of the thread that built the task; no state is prepared here.
	 */
	public ScheduledReportTask() {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
		
	}
	
	/**
	 * Looks up the owner's login name, then hands the id and that name to loadTechCredentials.
	 * executeTask calls this before generating and only logs a failure, so generation still goes
	 * ahead.
	 */
	public void loadcredential(Long userId) throws Exception {
		String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
		ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
		
	}
	
	/**
	 * Task execution method
	 */
    public void executeTask(TaskContext context)
    {
    	// Set only once this call has set the shared flag, so the finally block never clears a
    	// flag that another task holds, for example when this task returns early because
    	// scheduling is disabled.
    	boolean isRunningStatusClaimed = false;
    	try
    	{			
    		// Boolean.valueOf yields true only for a case-insensitive "true"; a missing or other
    		// value leaves schedules enabled.
    		Boolean isDisableAll = Boolean.valueOf(ReportDataUtil.getInstance().getReportConfigParamValue("Scheduled_Reports","Disable_All"));
			
    		if(isDisableAll) {
				logger.log(Level.INFO, "All Scheduled Report are Disabled, {0} schedule not generated", Thread.currentThread().getName());
				return;
    		}
    		
    		logger.log(Level.INFO, "Executing Schedule Report in thread : {0}", Thread.currentThread().getName());
    		
    		// Waits, checking once per second, until no other scheduled report holds the shared
    		// running flag, then claims it. The check and the claim hold the flag's lock, which the
    		// wait releases. The finally block at the end clears the flag this task claimed.
    		while(true) {
    			synchronized(ReportUtil.getInstance()) {
    				if(ReportUtil.getInstance().getScheduleReportRunningStatus() == false) {
    					ReportUtil.getInstance().setScheduleReportRunningStatus(true);
    					isRunningStatusClaimed = true;
    					break;
    				}
    				else {
    					logger.log(Level.INFO, "Another report is running.. Hence this Schedule report is waiting...");
    					ReportUtil.getInstance().wait(1000);
    				}
    			}
    		}
        	
	        // If the input has no Task_Input table, nothing is generated, but the finally block
	        // still releases the flag.
	        DataObject taskDO = context.getTaskInputDO();
			Long taskID = null;

	        if(taskDO.containsTable("Task_Input"))
	        {
	        	// Fetch schedule ID
	        	taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
		
				Long reportId = null;
				Long userId = null;
				Long accountId = null;
				Long siteId = null;
				
				String scheduleLocation = null;
    			String mailIds = null;
				String reportFormat = null;
				
				// Starts empty; it is replaced by each generated report and later by a zip.
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				
				String subject = null;
				String message = null;
				Long helpdeskId = null;
												
				String productName = ServiceDeskUtil.getInstance().getProductName();
				// Default address shown in the critical failure mail; the product-name checks
				// below may replace it.
				String supportMailId = "helpdesk-support@vendor.example";
				
				// Stays empty until the schedule row is read; it is later compared with "true".
				String isFileProtectionReq = "";
				
				// With an MSP license the result also carries the schedule's ScheduleSiteMapping
				// row.
				DataObject dObject = getReportTaskDetails(taskID);
				if(dObject.containsTable("ReportScheduleTask"))
				{			
					// Picks the support address by exact product name; any name not listed keeps
					// the default.
					if (productName.equals("AdventNet CalvoDex AssetExplorer")) {
						supportMailId = "asset-support@vendor.example";
					}
					else if (productName.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
						supportMailId = "support@msp-product.example";
					}
					else if (productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) {
						supportMailId = "support@facilities-product.example";
					}
					else if (productName.equals("AdventNet CalvoDex SupportCenter Plus")) {
						supportMailId = "support@center-product.example";
					}
					
					//Strip the vendor prefix for products that are not re-branded
					if(!RebrandUtil.getInstance().isRebrand())
					{
						// Keeps the text after the prefix, for example "AdventNet CalvoDex
						// ServiceDesk Plus - MSP" becomes "ServiceDesk Plus - MSP". This relies on
						// the name containing the prefix.
						productName = productName.split("AdventNet CalvoDex ")[1];
					}
					
					// Writes the resolved values to standard output, not to the logger.
					System.out.println(" productName = "+productName);
					System.out.println(" supportMailId = "+supportMailId);
					
					// Gathers the stack traces of failed generations. If it is non-empty and no
					// report succeeded, the critical error mail is sent instead of the normal one.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					
					/* For multiple report scheduling */
					RowMap<String, Object> reportMap = new RowMap<String, Object>();
					// These two lists run in parallel: title i belongs to report i, and only
					// reports that were generated successfully are added.
					ArrayList<String> reportTitles = new ArrayList<String>();
					ArrayList<ByteArrayOutputStream> generatedReports = new ArrayList<ByteArrayOutputStream>();	
					
					try
					{						
						Iterator it = dObject.getRows("ReportScheduleTask");
						// Only the first schedule row is used, even if the query returns more.
						if(it.hasNext())							
						{
							Row userRow = (Row) it.next();
							
							helpdeskId = (Long) userRow.get("HELPDESKID");
							userId = (Long) userRow.get("OWNERID");
							
							// Binds helpdesk and user to this thread for the generators;
							// MDHThreadLocal.remove in finally undoes it.
							MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
							MDHThreadLocal.setUserId(userId);
							MDHThreadLocal.setHelpdeskId(helpdeskId);
							
							// Location, mail ids and subject may stay null. Message defaults to ""
							// so the notes appended later start from a string. REPORT_TYPE is read
							// without a null check, so the row must carry it.
							scheduleLocation = userRow.get("SCHEDULELOCATION") != null ? userRow.get("SCHEDULELOCATION").toString() : null;
			    			mailIds =  userRow.get("MAILID") != null ? userRow.get("MAILID").toString() : null;
			    			isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
							reportFormat = userRow.get("REPORT_TYPE").toString();
							subject = userRow.get("SUBJECT") != null ? userRow.get("SUBJECT").toString() : null;
							message = userRow.get("MESSAGE") != null ? userRow.get("MESSAGE").toString() : "";
								
							// For MSP schedules the site and account come from the mapping row. A
							// missing account becomes 0, while siteId may stay null and later
							// turns into the text "null" when concatenated.
							if(ServiceDeskUtil.getInstance().isMSPLicense() && dObject.containsTable("ScheduleSiteMapping"))
							{
								Row scheduleMapping = dObject.getRow("ScheduleSiteMapping");
								if(scheduleMapping != null)
								{
									siteId = (Long)scheduleMapping.get("SITEID");
									accountId = (Long) scheduleMapping.get("ACCOUNTID");
									if(accountId == null){
										accountId = 0L;
									}
								}
								
							}
							
							// A credential failure is only logged, so the reports are still
							// generated for this owner.
							try {
								loadcredential(userId);
							} catch (Exception e) {
								logger.log(Level.INFO, "Exception while loading credentials in scheduled reports\n" + e.getMessage());
							}
							
							// Loads every report mapped to this schedule's TASKID. Each one is
							// generated in its own try, so one failure does not stop the others.
							Criteria cri = new Criteria(Column.getColumn("ReportScheduleMapping","TASKID"), userRow.getLong("TASKID"), QueryConstants.EQUAL);
							DataObject dObj = ResourcesUtil.getInstance().get("ReportScheduleMapping", cri);
							
	    					Iterator itr = dObj.getRows("ReportScheduleMapping");
							while(itr.hasNext())
							{
									
								try
								{
									Row mapRow = (Row) itr.next();
									reportId = mapRow.getLong("REPORTID");
									
									// Besides returning the report bytes, this call sets
									// reportRowCount, reportLevel and reportRowLimit, which the
									// checks below use.
									byteArrayOutputStream = generateReport(subject, reportId, userId, reportFormat, accountId, siteId);						
								
									// To get Report Title																	
									reportMap = ReportDataUtil.getInstance().getReports().get(reportId);
									// Re-reads the raw title from the report cache, because
									// generateReport left the field with characters already
									// replaced. It is localized again and then made safe for file
									// names.
									reportTitle = reportMap.getString("REPORT_TITLE");
									
									try 
									{
										// If the bundle has no such key, the exception is logged
										// and the raw title is kept.
										reportTitle = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString(reportTitle);
									} 
									catch (Exception e) 
									{
										logger.log(Level.INFO, "reportTitle ===>> " + reportTitle);
									}
									
									// Zero rows becomes ReportException 70006, which is caught
									// below, so the empty report is neither listed nor attached. A
									// null count skips this check.
									if(reportRowCount != null && reportRowCount == 0) 
									{
										throw new ReportException("No data available to generate the report for the given criteria ...", 70006L);
									}
									
									reportTitle = StringUtil.getInstance().replaceSpecialCharactersInFileName(reportTitle);
									reportTitle = SecurityUtil.getInstance().removeDirectoryTraversalChars(reportTitle);
									
									reportTitles.add(reportTitle);
									generatedReports.add(byteArrayOutputStream);
								}
								catch(ReportException re) {
									// For 70006 with a single mapped report, the subject is
									// prefixed with the no-data text and a note is appended. With
									// several reports, one line per empty report is added, e.g.
									// "\n\nOpen Requests - <no-data text>". Other ReportException
									// codes are only printed, so the report is silently left out.
									if(re.getErrorCode() == 70006) {
										SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
										try {
											if(dObj.size("ReportScheduleMapping") == 1) {
												subject = bnd.getString("sdp.reports.GReportSurveyDis.nodata") + ": " + subject;
												message += "\n" + bnd.getString("sdp.reports.schedule.nodata.message");
											}
											else {
												message += "\n\n" + reportTitle + " - " + bnd.getString("sdp.reports.schedule.nodata.message");
											}
										} catch (Exception ex) {
											// If the bundle lookup fails, the same notes are
											// written in fixed English text.
											ex.printStackTrace();
											if(dObj.size("ReportScheduleMapping") == 1) {
												subject = "No data available to generate report: " + subject;
												message += "\nThe scheduled report was not generated due to lack of data.";
											}
											else {
												message += "\n\n" + reportTitle + " - The scheduled report was not generated due to lack of data.";
											}
										}
										
										logger.log(Level.FINE, "Ignoring attachment as the report has no data");
									}
									re.printStackTrace();
								}
								catch(Exception ex) {
									// For any other failure, a note is added only when several
									// reports are mapped. With a single report, the stack trace
									// written to bytes later triggers the critical error mail
									// instead.
									try 
									{
										SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
										if(dObj.size("ReportScheduleMapping") != 1)
											message += "\n\n" + reportTitle + " - " + bnd.getString("reports.schedule.error.message");	
									} 
									catch (Exception e) 
									{
										e.printStackTrace();
										if(dObj.size("ReportScheduleMapping") != 1)
											message += "\n\n" + reportTitle + " - The scheduled report was not generated due to some internal error.";
									}
									
									logger.log(Level.FINE, "Ignoring attachment as the report has error");
									// Sends the trace into bytes, which is what the mail branch
									// below tests.
									PrintStream print = new PrintStream(bytes);
									ex.printStackTrace(print);
								}
	    					}
						}

						// Only null values count here. An empty mail id with no location triggers
						// neither this notice nor the mail branch.
						if(mailIds == null && scheduleLocation == null) // Neither mail ID nor location given
						{
							logger.log(Level.FINE,"Invalid Schedule\n\tMail Id: " + mailIds + "\n\tSchedule Location: " + scheduleLocation + "\n Given params are null or invalid\nSchedule Information : \n\tSchedule ID : " + taskID);
							
							// The invalid-schedule notice goes to the owner's own address, not to
							// any configured recipients.
							String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
							
							String mailSubject = "Invalid Scheduled Report";
							String mailMessage = "Invalid Mail or Location are given";
							NotificationFactory nf = NotificationFactory.getInstance();
							
							OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(mailId)
							        .setTitle(mailSubject).setDescription(mailMessage + "<br>")
							        .setContentType("text/html").setHasBase64InlineImage(true).build();
	        
					        nf.sendMail(outgoingMail);
							
							logger.log(Level.INFO, mailSubject + "\n" + mailMessage);
							
							// reportId holds the last mapped report's id, or null if there were
							// none.
							String logMessage = "\n\nTask ID\t:\t" + taskID + "\nReport Ids\t:\t" + reportId;
							ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Scheduled Reports", mailSubject + mailMessage + logMessage, "Invalid path or mail given", 2, 1, userId);
						}
							
						if(!(mailIds == null || "".equals(mailIds))) // Mail ID exists
						{
							NotificationFactory nf = NotificationFactory.getInstance();
							ReportUtil reportUtil = ReportUtil.getInstance();
							
							try
							{
								// The normal mail is sent when at least one report succeeded, or
								// when no trace was recorded (e.g. every report had no data),
								// possibly with no attachments. Only when nothing succeeded and a
								// trace exists is the critical mail sent.
								if(reportTitles.size() > 0 || bytes.size() == 0)
								{
									ByteArrayOutputStream inlineHtmlByteArray = null;
									
									if("INLINEHTML".equals(reportFormat)) {
										inlineHtmlByteArray = reportUtil.inlineHtmlContent(reportTitles, generatedReports);
										// If the combined inline HTML is larger than 31457280
										// bytes, a note is appended and the format is switched to
										// HTML, so the same reports go out as attachments.
										if(inlineHtmlByteArray.size() > 31457280)
										{
											SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
											try {
												message += "\n\n" + bnd.getString("reports.schedule.maximuminlinehtml.message");
											}catch(Exception ex) {
												ex.printStackTrace();
												message += "\n\nDue to maximum inline html report size, it is sent as an attachment.";
											}
											
											reportFormat = "HTML";
										}
									}
									
									if("INLINEHTML".equals(reportFormat))
									{
										// "\r\n" is replaced before "\n"; the reverse order would
										// leave a stray "\r" before each "<br>".
										message = message.replaceAll("\r\n", "<br>");
										message = message.replaceAll("\n", "<br>");
								        // Concatenating the ByteArrayOutputStream calls its
								        // toString, which decodes the bytes with the platform
								        // default charset.
								        OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(mailIds).setTitle(subject)
								                .setDescription(message + "<br>" + inlineHtmlByteArray)
								                .setContentType("text/html").setHasBase64InlineImage(true).build();
			        
								        nf.sendMail(outgoingMail);
										
										inlineHtmlByteArray.flush();
									}
									else {
										// Adds the row-limit note only when the last report
										// generated hit its limit; otherwise it adds an empty
										// string.
										message += getReportStabilityNote(userId);	//returns an empty string if report max row limit not reached.
										if( isFileProtectionReq.equals("true")) {
											// Each comma-separated address is trimmed and mailed
											// on its own, with a zip protected by that recipient's
											// password.
											String[] mailIdList = mailIds.split(",");
											int noOfMailIds = mailIdList.length;
											String emailPassword = null;
									
								        	for(int i = 0; i < noOfMailIds; i++) {
								        		// Starts from a fresh copy for each recipient, so
								        		// the privacy note is not added again for every
								        		// later address.
								        		String messageForUser = message;
								        		String mailId = mailIdList[i].trim();
								        		SDResourceBundle bnd = null;
								        		// Recipients that are not known users get the
								        		// owner's locale for the privacy note.
								        		Long emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
								        		if(emailUserId != null){
													bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(emailUserId));
								        		}
								        		else{
								        			bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
								        		}
								        		messageForUser +=  "\n\n" + bnd.getString("sdp.reports.mail.privacy.message");
								        		emailPassword = ReportUtil.getInstance().getPasswordForUserId(emailUserId);
												// A null password skips that recipient entirely; no
												// mail is sent to them.
												if(emailPassword != null)
							        			{
							        				try 
											        {
							        					// The zip is rebuilt for each recipient with their
							        					// password. Its name "<ownerId>_<millis>" also
							        					// overwrites reportTitle.
							        					byteArrayOutputStream = ReportUtil.getInstance().zipMultipleReports(reportTitles, generatedReports,emailPassword, reportFormat);
							        					reportTitle = userId+"_"+System.currentTimeMillis();
							        					logger.log(Level.INFO, "mail send for password protected zip file");
							        					reportUtil.sendMailNotification(mailId, subject, messageForUser, "text/plain",new ArrayList<String>(Arrays.asList(reportTitle)), new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)), "zip");
											        }
											        catch (Exception e) 
											        {
											            logger.log(Level.INFO, "Exception while trying to zip report file for userID "+ emailUserId);
											            e.printStackTrace();
											        }
								        		}
								        		else
								        		{
								        			logger.log(Level.INFO,"password obtained for userID " + userId + " is null");
								        		}
											}
										}
										else {
											// Without file protection, every generated report is
											// attached in one mail, with the lower-cased format as
											// the file extension.
											reportUtil.sendMailNotification(mailIds, subject, message, "text/plain", reportTitles, generatedReports, reportFormat.toLowerCase());
										}
									}
								}
								else
								{
				        			// Every value inserted into this HTML body (address, title,
				        			// message, traces) goes through encodeHTML first.
				        			String msg = "<html>"+
									"<title></title>"+
									"<style type=\"text/css\">"+
									"table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; }</style>"+									
									"<body>"+
									"<table width=\"100%\" border=\"1px\">"+
									"<tr width=\"100%\">"+
									"<td width=\"20%\">Message</td>"+
									"<td>" +
									"Dear user,"+
									"<br>" + 
									"<ol>" +
									"Unable to generate the report you have scheduled, So please contact your Administrator [OR] " +
									"<br>" + 
									"servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <font color=\"#0000FF\">" + XSSEncoder.getInstance().encodeHTML(supportMailId) +
									"<br>" +
									"<br>" +
									"Report Title : " + XSSEncoder.getInstance().encodeHTML(reportTitle) + 
									"<br>" +
									"Your Message : " + XSSEncoder.getInstance().encodeHTML(message) +
									"<br>" +							        	
									"</font>" +
									"</ol>" +										
									"</td>"+
									"</tr> "+
									"<tr width=\"100%\">"+
									"<td>Error Trace</td>"+					 
									"<td><ol>" + XSSEncoder.getInstance().encodeHTML(bytes.toString()) + "</ol></td>"+									
									"</tr> "+
									"</table>"+
									"</body>"+
									"</html>";
							         
				        			nf.sendMailNotification(mailIds, "Critical : Unable to generate scheduled report", msg, null, "text/html", null);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						
						// Empty or null locations are skipped. The path is checked first; an
						// unreachable path sends the failure mail and falls through.
						if(scheduleLocation != null && !"".equals(scheduleLocation))
						{
							logger.log(Level.FINE,"Schedule Location: " + scheduleLocation);
							
							boolean pathAccessible = ReportUtil.getInstance().isPathAccessible(scheduleLocation);
							
							if(pathAccessible)
							{
								try{
								// With protection, all reports go into one zip, protected by the
								// owner's password and named "<millis>_<ownerId>.zip".
								if(isFileProtectionReq.equals("true")) 
					        	{
									String filename = System.currentTimeMillis()+"_"+userId+".zip";
				        			byteArrayOutputStream = ReportUtil.getInstance().
											zipMultipleReports(reportTitles, generatedReports,
											ReportUtil.getInstance().getPasswordForUserId(userId), reportFormat);
									
									String filePath = new File(scheduleLocation + File.separator + filename).getCanonicalPath();

				        			writeReport(filePath, byteArrayOutputStream);
					        	}
				        		else {
				        			int numberOfReports = reportTitles.size();
				        			for(int i = 0 ; i<numberOfReports; i++) {
				        				ByteArrayOutputStream report =  generatedReports.get(i);
				        				// Each report gets its own file named
				        				// "<millis>_<title>.<format>". Traversal characters are
				        				// removed again and the path is made canonical.
				        				String fileLocation = new File(scheduleLocation + File.separator +System.currentTimeMillis() + "_" + SecurityUtil.getInstance().removeDirectoryTraversalChars(reportTitles.get(i)) + "." + reportFormat.toLowerCase()).getCanonicalPath();
				        				writeReport(fileLocation, report);
				        			}
				        		}
								} catch(Exception e) {
									sendFailureMailNotification(userId, scheduleLocation, taskID, reportId);
									// The failure mail is sent first and then the exception is
									// rethrown; the outer catch prints it and the finally block
									// still releases the flag.
									throw e;
								}
							
								logger.log(Level.INFO, "Report generated to schedule location for schedule :: {0}", "Task ID :: " + taskID + " Report Title :: " + String.join(",", reportTitles));
								// Returning here skips the failure mail below; the finally block
								// still runs.
								return;
							}
							
							//Path not accessible. Send mail notification
							sendFailureMailNotification(userId, scheduleLocation, taskID, reportId);
						}
					}
					catch (Exception e) 
					{
						// Any failure after the schedule row is read ends up here and is only
						// printed.
						e.printStackTrace();
					}
				}
	        }
    	} // Main try catch ends
    	catch (Exception qe) 
    	{
			qe.printStackTrace();
		} 
    	finally
    	{
    		// This runs on every exit from executeTask, so the running flag this task claimed and
    		// the thread-local helpdesk context never outlive this call.
    		if(isRunningStatusClaimed) {
    			ReportUtil.getInstance().setScheduleReportRunningStatus(false);
    		}
    		MDHThreadLocal.remove();
    	}
	}

    
    /**
     * A running generation is not interrupted by a stop request.
     */
    public void stopTask() { 
    	// No Impl
    }
    
    /**
     * Builds the properties for one report: owner, id, format, optional logo, and temp graph and
     * output paths. It then chooses the API generator or the designer by module, applies MSP
     * account and site, and dispatches on REPORTTYPE_ID. Finally it copies the per-user row count,
     * level and limit into fields and clears them. reportTitle and moduleId are overwritten as
     * side effects.
     */
    private ByteArrayOutputStream generateReport(String subject, Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception
    {
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	
    	Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		
		Properties prop = new Properties();
		
		prop.setProperty("user_id", userId+"");
		prop.setProperty("reportId", reportId+"");	
		prop.setProperty("report_type", reportFormat);
		
		//company logo path is set
		if(ReportUtil.getInstance().isOrgLogoEnabled()) {
			String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath"); //No I18n
			prop.setProperty("logo", icon);
		}
		
		// Only the last folder level is created; mkdir's result is ignored.
		String fpath = SDDataManager.getInstance().getRootDir() + "temp";
		if(!new File(fpath).isDirectory()){
			new File(fpath).mkdir();
		}
		
		// To get Report Title							
		RowMap<String, Object> reportRow = ReportDataUtil.getInstance().getReports().get(reportId);
		
		reportTitle = reportRow.getString("REPORT_TITLE");
		moduleId = reportRow.getLong("MODULE_ID");
		
		// Commas, quotes and ampersands become "_", so "Open & Closed" becomes "Open _ Closed"
		// before it is tried as a bundle key.
		reportTitle = reportTitle.replace(',', '_');
		reportTitle = reportTitle.replace('\'','_');
		reportTitle = reportTitle.replace('"','_');
		reportTitle = reportTitle.replace('&','_');
		
		// The UUID keeps the temp paths of separate runs of the same report apart, e.g.
		// "<temp>/<reportId><uuid>.png".
		String randomFileName = UUID.randomUUID().toString();
		
		prop.setProperty("graph_path",fpath + File.separator + reportRow.get("REPORTID") + randomFileName + ".png");	
		
		SDResourceBundle bnd = new SDResourceBundle(locale);
		try 
		{
			// If no bundle entry exists, the replaced title is kept silently.
			reportTitle = bnd.getString(reportTitle); 
		} 
		catch (Exception e) 
		{
						
		}
		
		// The INLINEHTML format is produced as an html file. Only this local copy of the format
		// changes; the caller's value stays the same.
		if("INLINEHTML".equals(reportFormat))
			reportFormat = "html";
		prop.setProperty("report_file",fpath + File.separator + reportRow.get("REPORTID") + randomFileName  + "." + reportFormat.toLowerCase());
		prop.setProperty("module", "schedule_export");
		// Decides the generator below: 3 or 4 matrix, 1 tabular (API or designer), 5 summary, 6
		// audit, 7 CI history, anything else SQL. A null type would throw at the first equals.
		Long reportType = reportRow.getLong("REPORTTYPE_ID");
		System.out.println("REPORT_TYPE = "+reportType);
		
		// Clearing before generation ensures the row count read afterwards comes from this run,
		// not from an earlier run for the same user.
		ReportUtil.getInstance().clearUserProperties(userId);		
		CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
		boolean isAPISupported  = APIReportUtil.getInstance().isAPISupported(moduleId);	
		APIReportConfig rc = null;
		if(isAPISupported){
			rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
			if(ServiceDeskUtil.isMSPLicense()){
				// siteId and accountId are passed as text, so a null site becomes "null".
				MSPFactory.getMSPDeskUtil().updateAccountSiteInAPIReportConfig(rc,String.valueOf(siteId),String.valueOf(accountId));
			}
		}
		else{
			if(ServiceDeskUtil.isMSPLicense())
			{
				// The MSP account and site are set both on the designer's properties and on this
				// run's properties; a missing designer Properties object is created first.
				Properties crdProp = crd.getProperties();
				if(crdProp == null){
					crdProp = new Properties();
					crd.setProperties(crdProp);
				}				
				if(accountId == null){
					accountId = 0L;
				}
				crdProp.setProperty("account_id", accountId+"");
				crdProp.setProperty("site_id", siteId+"");
				prop.setProperty("account_id", accountId+"");
				prop.setProperty("site_id", siteId+"");
				new ReportRequestHandler().setMSPReportProperties(userId,String.valueOf(accountId),String.valueOf(siteId));
			}
		}
		
		//Matrix Report
		if(reportType.equals(3L) || reportType.equals(4L))
		{			
			if(isAPISupported){
				byteArrayOutputStream = APIMatrixReportGenerator.getInstance().generateReport(rc, null, prop, userId,false);
			}
			else{
				byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null, prop);
			}
		}
		else if (reportType.equals(1L)) 
		{
			//Tabular Report
			if(isAPISupported){
				byteArrayOutputStream = APITabularReportGenerator.getInstance().generateReport(rc, null, prop, userId,false,false);
			}
			else{
				byteArrayOutputStream = crd.generateReportCompiledJasper(null, prop);
			}					
		}
		else if (reportType.equals(5L)) 
		{
			byteArrayOutputStream = crd.generateCompiledSummaryReport(null, prop);
		}
		else if (reportType.equals(6L)) 
		{
			AuditReportUtil autil = new AuditReportUtil(userId);
			byteArrayOutputStream = autil.generateCompiledReport(null, prop);
		}
		else if (reportType.equals(7L)) 
		{
			CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
			Locale loc = ResourcesUtil.getInstance().getLocale(userId);
			byteArrayOutputStream = ciHis.generateCompiledReport(null, prop, loc);
		}
		else 
		{
			//SQLReport
			prop.setProperty("EXPORT_ALL_PAGES", "true");
			// Types with no branch of their own use the SQL report with all pages exported.
			byteArrayOutputStream =  DesignerObject.getDesignerObject(userId).generateSQLReport(null, reportTitle, false, prop);
		}
		// Null when the generator stored no value. The casts assume Integer, Integer and Long as
		// stored.
		reportRowCount = (Integer)ReportUtil.getInstance().getUserReportProperties(userId+"_report_row_count");
		reportLevel = (Integer)ReportUtil.getInstance().getUserReportProperties(userId+"_report_complexity_level");
		reportRowLimit = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_report_row_limit");
		
		// Cleared again so the next report for this user starts with no leftover values.
		ReportUtil.getInstance().clearUserProperties(userId);
		return byteArrayOutputStream;
    }
    
    /**
     * Selects the schedule row by INSTANCE_ID. With an MSP license it also left-joins
     * ScheduleSiteMapping on TASKID, adding an equality on that column to the criteria.
     */
    private DataObject getReportTaskDetails(Long instanceId) throws Exception {
    	
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
		sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
		
		Column column = Column.getColumn("ReportScheduleTask", "INSTANCE_ID");
		Criteria cri = new Criteria(column,instanceId, QueryConstants.EQUAL);
		
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			sql.addSelectColumn(new Column("ScheduleSiteMapping", "*"));
			cri.and(new Criteria(new Column("ScheduleSiteMapping", "TASKID"),new Column("ReportScheduleTask", "TASKID"),QueryConstants.EQUAL));			
			String[] colName = {"TASKID"};
			Join join = new Join("ReportScheduleTask", "ScheduleSiteMapping",  colName, colName, Join.LEFT_JOIN);
			sql.addJoin(join);
		}
		
		sql.setCriteria(cri);
		
		return DataAccessUtil.getInstance().get(sql);
    }
    
    /**
     * Returns "" unless all three fields are set and the row count equals the limit. Asset builds
     * get the generic max-row text; otherwise the level and the limit that was hit pick the
     * message. Example: level 3 with count equal to getMaxRowLimit adds the max-row message. If no
     * case matches, only the "Important note :" heading is added.
     */
    private String getReportStabilityNote(Long userId) throws Exception{
    	
    	ReportStabilityUtil reportStabilityUtil = ReportStabilityUtil.getInstance();
    	String message = "";
    	
    	if(reportLevel != null && reportRowLimit !=null && reportRowCount != null && reportRowCount.equals(reportRowLimit.intValue())){
    		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
    		message += "\n\n"+bnd.getString("sdp.reports.importantNote")+" : ";
    		if(ServiceDeskUtil.getInstance().isAssetBuild()){
				message += bnd.getString("ae.reports.rowLimitMessage", new String[] { reportStabilityUtil.getMaxRowLimit().toString() });
    		}
    		else if (reportLevel.equals(1) && reportRowCount.equals(reportStabilityUtil.getDescRowLimit()))
    		{
				message += bnd.getString("sdp.reports.descRowLimitMessage", new String[] { reportStabilityUtil.getDescRowLimit().toString() });
    		}
    		else if (reportLevel.equals(2) && reportRowCount.equals(reportStabilityUtil.getUDFCharRowLimit()))
    		{
				message += bnd.getString("sdp.reports.udfCharRowLimitMessage", new String[] { reportStabilityUtil.getUDFCharRowLimit().toString() });
    		}
    		else if(reportLevel.equals(2) && reportRowCount.equals(reportStabilityUtil.getRequestRowLimit()))    		
    		{
    			message += bnd.getString("sdp.reports.maxRowLimitMessage", new String[] { reportStabilityUtil.getMaxRowLimit().toString() });	
    		}
    		else if(reportLevel.equals(3) && reportRowCount.equals(reportStabilityUtil.getMaxRowLimit())){
    			message += bnd.getString("sdp.reports.maxRowLimitMessage", new String[] { reportStabilityUtil.getMaxRowLimit().toString() });	
    		}
    	}
   	
    	return message;
    }
    
    /**
     * The file is written in chunks of at most 1048576 bytes. For example, 2621440 bytes are
     * written as 1048576, 1048576 and 524288. An inaccessible path throws, and so does a write
     * error, after it is logged.
     */
    private void writeReport(String filePath, ByteArrayOutputStream report) throws Exception {
    	if(ReportUtil.getInstance().isPathAccessible(filePath)) {
    		String fileLocation = new File(filePath).getCanonicalPath();
    		// An empty report skips the loop and leaves an empty file at the path.
    		long length = report.size();
    		int offset = 0;
    		int chunkSize = length > 1048576 ? 1048576 : report.size();
    		
    		try (FileOutputStream fileOutputStream = new FileOutputStream(fileLocation)) {
    			while(offset<length) {
    				fileOutputStream.write(report.toByteArray(), offset, chunkSize);
    				offset += chunkSize;
    				// Takes the next full chunk while more than one chunk remains, otherwise the
    				// remainder. For exactly 2097152 bytes there are two writes; the offset then
    				// equals the length and the loop ends.
    				chunkSize = (length - offset) > (chunkSize) ? chunkSize : report.size() - offset;
	    		}
	    	} catch(Exception e) {
	    		logger.log(Level.FINE, "Exception while trying to write report at location : : \n" + filePath);
	    		e.printStackTrace();
	    		throw e;
	    	}
    	}
    	else {
    		throw new RuntimeException("Give schedule location is not accessible.");
    	}
    }
    
    /**
     * Mails the owner that the location is unusable, showing the current reportTitle, then writes
     * a system log entry. Any failure is wrapped in RuntimeException, which replaces the write
     * error that was about to be rethrown at the caller.
     */
    private void sendFailureMailNotification(Long userId, String scheduleLocation, Long taskID, Long reportId) {
    	
    	try {
    		String mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
    		String mailSubject = "Schedule Location path is not accessible";
    		String mailMessage = "Given location to scheduled reports is not accessible. \nPath\t:\t\"" + scheduleLocation + "\"";
    		String supportMailId = "helpdesk-support@vendor.example";
    		NotificationFactory nf = NotificationFactory.getInstance();
    		String msg = "<html><body><b><div>" + ServiceDeskUtil.getInstance().getProductName() + "<div></b><br><br><div>Dear user,<br>Unable to generate the report you have scheduled, So please contact your Administrator [OR] <br>servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <span style=\"color: #0000FF\">" + XSSEncoder.getInstance().encodeHTML(supportMailId)
    		+"</span><br><br><b>Report Title</b> : "+
    		XSSEncoder.getInstance().encodeHTML(reportTitle) + "<br><b>Message</b> : " + XSSEncoder.getInstance().encodeHTML(mailMessage)+"<br></font></div></body></html>";
    		nf.sendMailNotification(mailId, "Critical : Unable to generate scheduled report", msg, null, "text/html", null);
    

		
    		String logMessage = "\n\nTask ID\t:\t" + taskID + "\nReport Ids\t:\t" + reportId;
    		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Scheduled Reports", mailSubject + mailMessage + logMessage, "Invalid path or Given path not accessible", 2, 1, userId);
    		logger.log(Level.FINE, "Schedule Location is not accessible "+ scheduleLocation);
    	} catch(Exception e) {
    		throw new RuntimeException(e);
    	}
    }
}
