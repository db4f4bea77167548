/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The example: does the host's part and no more. It seeds two stores, opens the store list, clicks
 * "add" once and prints what the list and the store wizard it opened show.
 */
public final class Example {
    public static void main(String[] args) {
        Driver.reset();
        Driver.login(1L, 100L);
        Driver.seed("eafc_store_config_base", "number", "01", "name", "Main store");
        Driver.seed("eafc_store_config_base", "number", "02", "name", "Annex");

        Driver.View list = Driver.openList("eafc_store_config_base", null, null);
        System.out.println("Store list rows:");
        for (Object pk : list.rows()) {
            DynamicObject store = Driver.load("eafc_store_config_base", pk);
            System.out.println("  " + store.getString("number") + "  " + store.getString("name"));
        }

        list.click("eafc_add");
        for (Driver.View opened : list.opened()) {
            System.out.println("Opened: " + opened.formId());
            for (Driver.View page : opened.opened()) {
                System.out.println("  page " + page.formId() + ", store number " + page.get("number"));
            }
        }
    }
}
