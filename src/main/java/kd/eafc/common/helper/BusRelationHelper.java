package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;

/**
 * Reads what is linked to collected vouchers: lists (eafc_voucher_bill), invoices
 * (eafc_voucher_invoice) and bank receipts (eafc_voucher_bank_receipt).
 */
public class BusRelationHelper {

    /**
     * Builds one linked-record entry.
     */
    private interface DtoFactory {
        ArcBaseDto create(Long id, boolean flag);
    }

    /**
     * The records linked to the given vouchers. Each entry is flagged when its category is boxed
     * on its own in the default scheme (eafc_is_alone_box), i.e. it is not boxed with the voucher.
     * Only vouchers ("PZ") have links; any other business number gives no entries.
     *
     * @param ids          voucher ids
     * @param busNum       business number of the ids
     * @param onlyValid    keep only linked records in a valid data status (4 or 5)
     * @param onlyNotBoxed keep only linked records that are in no box
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String busNum, boolean onlyValid,
            boolean onlyNotBoxed) {
        ArcCollectionDataDto dataDto = new ArcCollectionDataDto(ids);
        if (ids == null || ids.isEmpty() || !"PZ".equals(busNum)) {
            return dataDto;
        }
        CategoryScheme scheme = new CategoryManagerHelper(null, null).defaultScheme();
        addLinks(dataDto, "eafc_voucher_bill", "eafc_billid", "eafc_base_bill", isAloneBox(scheme, "DY"),
                onlyValid, onlyNotBoxed, ArcBillDto::new);
        addLinks(dataDto, "eafc_voucher_invoice", "eafc_invoiceid", "eafc_invoice", isAloneBox(scheme, "FP"),
                onlyValid, onlyNotBoxed, ArcInvoiceDto::new);
        addLinks(dataDto, "eafc_voucher_bank_receipt", "eafc_bankreceiptid", "eafc_base_bill",
                isAloneBox(scheme, "HD"), onlyValid, onlyNotBoxed, ArcBankDto::new);
        return dataDto;
    }

    private static boolean isAloneBox(CategoryScheme scheme, String busNum) {
        DynamicObject category = scheme.getCategoryDyObjByBusNum(busNum);
        return category != null && category.getBoolean("eafc_is_alone_box");
    }

    private static void addLinks(ArcCollectionDataDto dataDto, String linkEntity, String idProp, String targetEntity,
            boolean flag, boolean onlyValid, boolean onlyNotBoxed, DtoFactory factory) {
        DynamicObject[] links = BusinessDataServiceHelper.load(linkEntity, "id, eafc_voucherid, " + idProp,
                new QFilter[] {new QFilter("eafc_voucherid", "in", dataDto.getIds())});
        if (links == null || links.length == 0) {
            return;
        }
        List<Long> targetIds = new ArrayList<>(links.length);
        for (DynamicObject link : links) {
            targetIds.add(link.getLong(idProp));
        }
        Set<Long> accepted = null;
        if (onlyValid || onlyNotBoxed) {
            accepted = new HashSet<>();
            DynamicObjectCollection targets = QueryServiceHelper.query(targetEntity, "id, eafc_box, eafc_data_stauts",
                    new QFilter[] {new QFilter("id", "in", targetIds)});
            for (DynamicObject target : targets) {
                String status = target.getString("eafc_data_stauts");
                boolean valid = EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(status)
                        || EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(status);
                if ((!onlyValid || valid) && (!onlyNotBoxed || target.getLong("eafc_box") == 0L)) {
                    accepted.add(target.getLong("id"));
                }
            }
        }
        for (DynamicObject link : links) {
            Long targetId = link.getLong(idProp);
            if (accepted == null || accepted.contains(targetId)) {
                dataDto.addDto(factory.create(targetId, flag));
            }
        }
    }
}
