package kd.eafc.common.dto.perm;

import java.util.List;

/**
 * The archive orgs a user may see for a permission item: all of them, or the listed ids.
 */
public class HasEafcPermOrgResult {

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasEafcPermOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    /**
     * Ids of the permitted orgs; empty when every org is permitted.
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
