// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrgUnitServiceHelper {

    /** The company of an org (bos_org.company), the org itself when it names none; null for an unknown org. */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeSelf, boolean onlyCompany) {
        DynamicObject org = DataStore.get("bos_org", orgId);
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        long companyId = org.getLong("company_id");
        company.put("id", companyId == 0 ? orgId : companyId);
        return company;
    }
}
