/*
 * Maps resource object names to the REST paths used for each CRUD action. A static initializer
 * fills one shared two-level table once, when the class loads: the outer key is an object name and
 * the inner key is a CrudAction. Callers use routesFor, which normalizes the name before looking
 * it up, so every key stored here must already be in the form StringSupport.normalizeName
 * produces, or that object can never be found. Nothing changes the table after loading, so lookups
 * from several threads all see the same entries.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * Static-only lookup class; it keeps no per-instance state, and every route lives in the shared
 * routes table.
 */
public class ApiRouteTable {

	// object name -> API paths per action
	private final static Hashtable<String, Hashtable<CrudAction, String[]>> routes = new Hashtable<String, Hashtable<CrudAction, String[]>>();
	static {
		// The same variable is reused for each object's inner table; only the reference is shared,
		// never the table itself.
		Hashtable<CrudAction, String[]> autoroute = null;

		// Each object needs its own new inner table; if this line were left out, the puts below
		// would go into the previous object's table, and both names would end up sharing and
		// overwriting each other's actions.
		autoroute = new Hashtable<CrudAction, String[]>();
		// An action with no put here has no route: routesFor("contacts", CrudAction.INSERT) finds
		// no INSERT entry and returns null.
		autoroute.put(CrudAction.SELECT, new String[] {"/contacts"});
		// Text in braces such as {Id} is kept as is in the returned path; the name and case of the
		// placeholder differ between entries ({Id}, {id}, {contactid}), so whatever fills them
		// must match each string exactly.
		autoroute.put(CrudAction.DELETE, new String[] {"/contacts/{Id}"});
		// Hashtable.put replaces an existing key, so adding a second block with an existing name
		// silently discards the earlier block's routes.
		routes.put("contacts", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/contacts/{contactid}/integrations"});
		routes.put("contactintegrations", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/guardian/users"});
		routes.put("guardianusers", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		// When SELECT has two paths, the first is the collection path and the second addresses one
		// item by id; callers receive both in this order and must pick one themselves.
		autoroute.put(CrudAction.SELECT, new String[] {"/attributes", "/attributes/{id}"});
		autoroute.put(CrudAction.INSERT, new String[] {"/attributes"});
		// Example: if the name normalizes to "attributes", routesFor with CrudAction.UPDATE
		// returns the one-element array {"/attributes/{id}"}.
		autoroute.put(CrudAction.UPDATE, new String[] {"/attributes/{id}"});
		autoroute.put(CrudAction.DELETE, new String[] {"/attributes/{id}"});
		routes.put("attributes", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/attributes/{attribute_id}/users"});
		autoroute.put(CrudAction.INSERT, new String[] {"/attributes/{attribute_id}/users"});
		// For these nested objects, INSERT and DELETE use the same collection path as SELECT, with
		// no item id in it, so the target of a delete has to travel outside the path.
		autoroute.put(CrudAction.DELETE, new String[] {"/attributes/{attribute_id}/users"});
		routes.put("attributeusers", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/do-not-call-lists", "/do-not-call-lists/{id}"});
		routes.put("donotcalllists", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/do-not-call-lists/{do_not_call_list_id}/entries"});
		routes.put("donotcallentries", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/campaigns/{campaign_id}/do-not-call-lists"});
		autoroute.put(CrudAction.INSERT, new String[] {"/campaigns/{campaign_id}/do-not-call-lists"});
		autoroute.put(CrudAction.DELETE, new String[] {"/campaigns/{campaign_id}/do-not-call-lists"});
		routes.put("campaigndonotcalllists", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/campaigns/{campaign_id}/record-lists"});
		autoroute.put(CrudAction.INSERT, new String[] {"/campaigns/{campaign_id}/record-lists"});
		autoroute.put(CrudAction.DELETE, new String[] {"/campaigns/{campaign_id}/record-lists"});
		routes.put("campaignrecordlists", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/campaigns/{campaign_id}/users"});
		autoroute.put(CrudAction.INSERT, new String[] {"/campaigns/{campaign_id}/users"});
		autoroute.put(CrudAction.DELETE, new String[] {"/campaigns/{campaign_id}/users"});
		routes.put("campaignusers", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/record-lists", "/record-lists/{id}"});
		routes.put("recordlists", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/record-lists/{record_list_id}/records"});
		routes.put("recordlistrecords", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/schedule-callbacks", "/schedule-callbacks/{callback_id}"});
		routes.put("callbacks", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/cm/core/va/cases"});
		autoroute.put(CrudAction.INSERT, new String[] {"/cm/core/va/cases"});
		autoroute.put(CrudAction.UPDATE, new String[] {"/cm/core/va/cases/{id}"});
		autoroute.put(CrudAction.DELETE, new String[] {"/cm/core/va/cases/{id}"});
		routes.put("cases", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/users", "/users/{id}"});
		routes.put("users", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		// This path already carries a query string, so anything that appends parameters has to
		// join them with "&" and not start a second "?".
		autoroute.put(CrudAction.SELECT, new String[] {"/campaigns?fields=dialing_mode_configuration,dialing_strategy", "/campaigns/{id}"});
		autoroute.put(CrudAction.UPDATE, new String[] {"/campaigns/{id}"});
		autoroute.put(CrudAction.DELETE, new String[] {"/campaigns/{id}"});
		routes.put("campaigns", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/prompts", "/prompts/{id}"});
		autoroute.put(CrudAction.INSERT, new String[] {"/prompts"});
		autoroute.put(CrudAction.UPDATE, new String[] {"/prompts/{id}"});
		autoroute.put(CrudAction.DELETE, new String[] {"/prompts/{id}"});
		routes.put("prompts", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/attributes-categories"});
		autoroute.put(CrudAction.INSERT, new String[] {"/attributes-categories"});
		autoroute.put(CrudAction.UPDATE, new String[] {"/attributes-categories/{id}"});
		autoroute.put(CrudAction.DELETE, new String[] {"/attributes-categories/{id}"});
		routes.put("attributecategories", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/prompts-usage"});
		routes.put("promptsusage", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/prompts/{id}/flows"});
		routes.put("promptflows", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/guardian/users/{id}/roles"});
		routes.put("guardianuserroles", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/guardian/logs/sessions"});
		routes.put("guardiansessionlogs", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/guardian/cases"});
		routes.put("guardiancases", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/guardian/calls/call-quality"});
		routes.put("guardiancallsquality", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/scim/v2/ResourceTypes"});
		routes.put("resourcetypes", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/scim/v2/Users", "/scim/v2/Users/{id}"});
		autoroute.put(CrudAction.INSERT, new String[] {"/scim/v2/Users"});
		autoroute.put(CrudAction.UPDATE, new String[] {"/scim/v2/Users/{id}"});
		autoroute.put(CrudAction.DELETE, new String[] {"/scim/v2/Users/{id}"});
		routes.put("scimusers", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/account/wallets", "/account/wallets/{name}"});
		routes.put("wallets", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		// Like the campaigns list path, this one has a fixed query string built into the route
		// itself.
		autoroute.put(CrudAction.SELECT, new String[] {"/account/bucket-configurations?status=ALL"});
		routes.put("bucketconfigurations", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/cm/meta/va/fields"});
		routes.put("casefields", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/express/accounts"});
		routes.put("billingaccounts", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/account"});
		routes.put("account", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/express/products"});
		routes.put("products", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/express/subscriptions"});
		routes.put("subscriptions", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/express/invoices"});
		routes.put("invoices", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/express/usage/month"});
		routes.put("monthlyusage", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/industries-scheduler/teams"});
		routes.put("teams", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/ccaas/queues/{queue_id}/users"});
		routes.put("userqueues", autoroute);

		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/ccaas/queues"});
		routes.put("queues", autoroute);
	
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/explore_calls_all_data_status/jobs"});
		routes.put("callsreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/audit_logs/jobs"});
		routes.put("auditlogsreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/contacts/jobs"});
		routes.put("contactsreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/feedback/jobs"});
		routes.put("feedbackreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/hold_time_data/jobs"});
		routes.put("holdtimedatareport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/messaging_contacts/jobs"});
		routes.put("messagingcontactsreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		// Several report names map to an identical path string, as here and in the two entries
		// either side; each has its own array, so editing one of these entries leaves the others
		// unchanged.
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/messaging_contacts/jobs"});
		routes.put("messagingcontactqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/messaging_contacts/jobs"});
		routes.put("messagingcontacthandlingqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/messaging_traffic/jobs"});
		routes.put("messagingtrafficreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/outbound_dialer_calls/jobs"});
		routes.put("outbounddialercallsreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/qm_evaluation_analysis/jobs"});
		routes.put("qmevaluationanalysisreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/qm_evaluation_analysis/jobs"});
		routes.put("qmevaluationanalysisqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/ring_attempts/jobs"});
		routes.put("ringattemptsreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/ring_attempts/jobs"});
		routes.put("ringattemptqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/studio_flow_execution/jobs"});
		routes.put("studioflowexecutionreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/user_status/jobs"});
		routes.put("userstatusreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/adherence/jobs"});
		routes.put("wfmscheduleadherencereport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/timeseries_report/jobs"});
		routes.put("wfmtimeseriesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		// This shares its path with "callsreport", and "contacthandlingqueuesreport" and
		// "contactqueuesreport" below share "contactsreport"'s path; the names differ but the
		// request target is the same.
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/explore_calls_all_data_status/jobs"});
		routes.put("callqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/contacts/jobs"});
		routes.put("contacthandlingqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/contacts/jobs"});
		routes.put("contactqueuesreport", autoroute);
		
		autoroute = new Hashtable<CrudAction, String[]>();
		autoroute.put(CrudAction.SELECT, new String[] {"/data/reports/user_status/jobs"});
		routes.put("userstatusqueuesreport", autoroute);
	}


	/**
	 * Returns the stored path array for one object and action, or null when there is no route. The
	 * array is the one held in the table, not a copy, so writing into it changes what every later
	 * caller receives.
	 */
	public static String[] routesFor(String objectName, CrudAction intent) {
		// Empty names give null before normalization, so no lookup is made for them.
		if (StringSupport.isEmpty(objectName)) return null;
		// The stored keys are all lowercase words with no separators; the lookup below matches
		// only when normalization turns the caller's name into exactly one of those strings.
		String objectId = StringSupport.normalizeName(objectName);
		// An unknown object name gives null here, and the next line turns that into a null result,
		// not an exception.
		Hashtable<CrudAction, String[]> objectRoutes = routes.get(objectId);
		// Hashtable rejects null keys, so a null intent throws NullPointerException whenever the
		// object is known; an action missing from the object's table gives null, e.g. "users" with
		// CrudAction.DELETE.
		return (objectRoutes == null ? null : objectRoutes.get(intent));
	}
}
