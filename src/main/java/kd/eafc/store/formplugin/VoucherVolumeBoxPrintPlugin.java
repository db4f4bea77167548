/*
 * Builds the print data for a voucher storage box. After the main box data source loads, its
 * create time and business period fields are rewritten as Chinese-style date text. For the custom
 * data source, one row is built according to the box's business type. A PZ box gathers its
 * vouchers, either through its volumes or directly by box, and reads their number range and type;
 * it then finds related bills, bank receipts and invoices through BusRelationHelper and counts
 * their files. DY, HD and FP boxes count only the files of their own records, and the instance
 * fields carry each computed value into the row.
 */
package kd.eafc.store.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.DateUtils;

/**
 * 软装打印插件
 */
public class VoucherVolumeBoxPrintPlugin extends AbstractPrintPlugin {

	/**
	 * Name of the main box data source. It is also the entity loaded in loadCustomData to read the
	 * box's eafc_business.
	 */
	private static final String MAIN_DS = "eafc_voucher_soft_box";
	private static final String CUSTOM_DS = "customData";

	/**
	 * These fields hold the values computed in loadCustomData until they are put into the row.
	 * Each business-type branch overwrites only the fields it uses, so the others keep whatever
	 * the last call on this instance left.
	 */
	private String voucherType = "";// 凭证类型
	private Integer attachmentcount = 0;// 附件数
	private Integer certificates = 0;// 凭证数
	private String recordTime = "";// 记账所属日期
	private String volumeUser = "";// 组卷人
	private String voucherMaxCode = "";// 凭证号-最大号
	private String voucherMinCode = "";// 凭证号-最小号
	private String BusinessNum = "";

	private Integer attachment_BillNum = 0;
	private Integer attachment_BankNum = 0;
	private Integer attachment_InvoiceNum = 0;

	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		// Only delegates; nothing changes the query before the print data loads.
		super.beforeLoadData(evt);
	}

	public void afterLoadData(AfterLoadDataEvent evt) {
		PrtDataSource dataSource = evt.getDataSource();
		String dsName = dataSource.getDsName();

		// Rows of any other data source pass through unchanged.
		if (MAIN_DS.equals(dsName)) {

			List<DataRowSet> dataRowSets = evt.getDataRowSets();
			for (DataRowSet dataRowSet : dataRowSets) {
				Field eafcDaterangeS = dataRowSet.getField("eafc_daterange_s");// 业务期间-开始
				Field eafcDaterangeE = dataRowSet.getField("eafc_daterange_e");// 业务期间-结束
				Field id = dataRowSet.getField("id");
				// 创建日期
				Field createtime = dataRowSet.getField("createtime");
				// Replaced with year-month text before the try block, so this field is converted
				// even when parsing the business period fails.
				String boxCreatTime = DateUtils.format((Date) createtime.getValue(), "yyyy年MM月");
				dataRowSet.put("createtime", new TextField(boxCreatTime));
				// Both range fields share one try. A parse failure on the start date skips the end
				// date, and both fields then keep their raw values.
				try {
					if (eafcDaterangeS != null && eafcDaterangeS.getValue() != null
							&& !eafcDaterangeS.getValue().toString().isEmpty()) {
						// formatDate expects text in the form yyyy-MM-dd HH:mm:ss; any other
						// toString form raises ParseException and is caught below.
						String daterangeS = eafcDaterangeS.getValue().toString();
						dataRowSet.put("eafc_daterange_s", new TextField(formatDate(daterangeS)));
					}

					if (eafcDaterangeE != null && eafcDaterangeE.getValue() != null
							&& !eafcDaterangeE.getValue().toString().isEmpty()) {
						String daterangeE = eafcDaterangeE.getValue().toString();
						dataRowSet.put("eafc_daterange_e", new TextField(formatDate(daterangeE)));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// The rows were changed in place, so the same list is handed back.
			evt.setDataRowSets(dataRowSets);

		}
	}

	/**
	 * 加载自定义数据
	 * 
	 * @param evt
	 */
	public void loadCustomData(CustomDataLoadEvent evt) {
		List<DataRowSet> customDataRows = evt.getCustomDataRows();

		// Runs only for the customData source; for any other source, customDataRows is left as it
		// arrived.
		if (CUSTOM_DS.equals(evt.getDataSource().getDsName())) {
			// The main data visitor's row is the box being printed, and its id drives every query
			// below.
			DataRowSet mainRowSet = this.getMainDataVisitor().getDataRowSet();
			Field boxId = mainRowSet.getField("id");

			// Loads only the eafc_business field of the box whose id matches the printed row.
			DynamicObject[] boxes = BusinessDataServiceHelper.load(MAIN_DS,
					"eafc_business", new QFilter("id", "=", boxId.getValue()).toArray());
			
			// This is outside the try block. A missing box throws out of loadCustomData instead of
			// being printed; an empty eafc_business matches no type and adds no row.
			DynamicObject business = boxes[0].getDynamicObject("eafc_business");
			String businessType = business == null ? "" : business.getString("number");
			
			try {
				// The business number selects the branch: PZ, DY, HD or FP. Any other number adds
				// no row.
				if (businessType.equals("PZ")) {

					// Volumes are loaded with user and record time so that the first one can
					// supply both later.
					DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
							"id,eafc_volume_user,eafc_record_time",
							new QFilter("eafc_box", "=", boxId.getValue()).toArray());

					List<Long> volumeIds = new ArrayList<>();
					for (DynamicObject volume : volumes) {
						volumeIds.add(volume.getLong("id"));
					}

					List<Long> voucherIds = new ArrayList<>();

					List<String> voucherNumbers = new ArrayList<>();

					// With no volumes, vouchers are found directly by box, and volume user and
					// record time are left empty.
					if (volumeIds.isEmpty()) {
						this.volumeUser = "";
						this.recordTime = "";
						DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
								"id,eafc_vouchernum", new QFilter("eafc_box", "=", boxId.getValue()).toArray());

						for (DynamicObject voucher : vouchers) {
							voucherIds.add(voucher.getLong("id"));
							voucherNumbers.add(voucher.getString("eafc_vouchernum"));
						}
					} else {
						// One voucher query per volume, matched on eafc_volume_relationid,
						// appending ids and numbers in volume order.
						for (Long volumeId : volumeIds) {
							DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher",
									"id,eafc_vouchernum", new QFilter("eafc_volume_relationid", "=", volumeId).toArray());

							for (DynamicObject voucher : vouchers) {
								voucherIds.add(voucher.getLong("id"));
								voucherNumbers.add(voucher.getString("eafc_vouchernum"));
							}
						}
						// Only the first loaded volume supplies the record time and volume user,
						// even when the box holds several volumes.
						Date eafcRecordTime = volumes[0].getDate("eafc_record_time");

						this.volumeUser = volumes[0].getString("eafc_volume_user");

						this.recordTime = DateUtils.format(eafcRecordTime, "yyyy年MM月dd日");

					}

					// The result is always [min, max], both empty for a box without vouchers.
					List<String> voucherNum = voucherNumbers.isEmpty() ? Arrays.asList("", "") : voucherNumSort(voucherNumbers);

					this.voucherMaxCode = voucherNum.get(1);
					this.voucherMinCode = voucherNum.get(0);

					// The voucher type is read from the first voucher only; a box without vouchers has none.
					DynamicObject[] voucherTypes = voucherIds.isEmpty() ? new DynamicObject[0] : BusinessDataServiceHelper.load("eafc_voucher", "eafc_voucher_type",
							new QFilter("id", "=", voucherIds.get(0)).toArray());

					this.voucherType = voucherTypes.length == 0 ? "" : voucherTypes[0].getString("eafc_voucher_type");
					

					// Collects the bill, bank and invoice ids related to all of the box's
					// vouchers.
					ArchiveRelationFileDto relationFileDto = getRelationFilesByVoucherIds(voucherIds);

					Set<Object> billIds = relationFileDto.getBillIds(); 
					// Only ids that are Long instances survive; ids of any other type are dropped
					// before the files are loaded.
					List<Long> billIdsList = billIds.stream().filter(Long.class::isInstance).map(Long.class::cast).collect(Collectors.toList());
					DynamicObjectCollection billItemFiles = getItemFiles(billIdsList);
							
					this.attachment_BillNum = billItemFiles.size();
					
					Set<Object> bankIds = relationFileDto.getBankIds();
					List<Long> bankIdsList = bankIds.stream().filter(Long.class::isInstance).map(Long.class::cast).collect(Collectors.toList());
					DynamicObjectCollection bankItemFiles = getItemFiles(bankIdsList);
					
					this.attachment_BankNum = bankItemFiles.size();
					
					Set<Object> invoiceIds = relationFileDto.getInvoiceIds();
					List<Long> invoiceIdsList = invoiceIds.stream().filter(Long.class::isInstance).map(Long.class::cast).collect(Collectors.toList());
					// Invoices are counted per record that has a download URL, not per entry file.
					DynamicObjectCollection invoiceItemFiles = getInvoiceFiles(invoiceIdsList);
					
					this.attachment_InvoiceNum = invoiceItemFiles.size();
					
					// Voucher files are read through getItemFiles, which loads the ids under the
					// eafc_base_bill entity type and gathers their eafc_entryfile entries.
					DynamicObjectCollection voucherItemFiles = getItemFiles(voucherIds);
					int voucherItemFilesNum = voucherItemFiles.size();
					
					// One file per voucher is subtracted from the total. Example: 3 vouchers with
					// 5 entry files, 2 bill files, 0 bank files and 1 invoice gives 5 + 2 + 0 + 1
					// − 3 = 5.
					this.attachmentcount = voucherItemFilesNum + this.attachment_BillNum +this.attachment_BankNum +this.attachment_InvoiceNum -voucherIds.size() ;
					
					// The certificate count is the number of vouchers collected, including
					// duplicates if two volumes return the same voucher.
					this.certificates = voucherIds.size();

					DataRowSet dataRowSet = new DataRowSet();

					// The box id is printed as text through toString.
					dataRowSet.put("eafc_box_id", new TextField(boxId.getValue().toString()));

					// 附件张数
					dataRowSet.put("eafc_attachmentcount", new IntegerField(this.attachmentcount));

					// 原始凭证张数
					dataRowSet.put("eafc_certificates", new IntegerField(this.certificates));

					// 凭证类型
					dataRowSet.put("eafc_voucher_type", new TextField(this.voucherType));

					// 记账所属时间
					dataRowSet.put("eafc_record_time", new TextField(this.recordTime));

					// 组卷人
					dataRowSet.put("eafc_volume_user", new TextField(this.volumeUser));

					// 凭证号-最大号
					dataRowSet.put("eafc_voucher_max_code", new TextField(this.voucherMaxCode));

					// 凭证号-最小号
					dataRowSet.put("eafc_voucher_min_code", new TextField(this.voucherMinCode));
						
					customDataRows.add(dataRowSet);

				} else if (businessType.equals("DY")) {
					// A DY box counts only the entry files of bills stored in it, with no
					// subtraction.
					DynamicObject[] billArray = BusinessDataServiceHelper.load("eafc_bill",
							"id", new QFilter("eafc_box", "=", boxId.getValue()).toArray());
					List<Long> billIdsList = new ArrayList<>();
					for (DynamicObject bill : billArray) {
						billIdsList.add(bill.getLong("id"));
					}
					DynamicObjectCollection billItemFiles = getItemFiles(billIdsList);
					
					this.attachment_BillNum = billItemFiles.size();
					
					DataRowSet dataRowSet = new DataRowSet();
					this.attachmentcount = this.attachment_BillNum;
					dataRowSet.put("eafc_attachmentcount", new IntegerField(this.attachmentcount));
					dataRowSet.put("eafc_box_id", new TextField(boxId.getValue().toString()));
					customDataRows.add(dataRowSet);
				} else if (businessType.equals("HD")) {
					// An HD box takes the ids of the bank receipts in the box and reads their
					// files through getItemFiles, under the eafc_base_bill type.
					DynamicObject[] bankArray = BusinessDataServiceHelper.load("eafc_bank_receipt",
							"id", new QFilter("eafc_box", "=", boxId.getValue()).toArray());
					List<Long> bankIdsList = new ArrayList<>();
					for (DynamicObject bank : bankArray) {
						bankIdsList.add(bank.getLong("id"));
					}
					DynamicObjectCollection bankItemFiles = getItemFiles(bankIdsList);
					
					this.attachment_BankNum = bankItemFiles.size();
					
					DataRowSet dataRowSet = new DataRowSet();
					this.attachmentcount = this.attachment_BankNum;
					dataRowSet.put("eafc_attachmentcount", new IntegerField(this.attachmentcount));
					dataRowSet.put("eafc_box_id", new TextField(boxId.getValue().toString()));
					customDataRows.add(dataRowSet);
				} else if (businessType.equals("FP")) {
					// An FP box counts the invoices in the box that have a non-empty download URL.
					DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("eafc_invoice",
							"id", new QFilter("eafc_box", "=", boxId.getValue()).toArray());
					List<Long> invoiceIdsList = new ArrayList<>();
					for (DynamicObject invoice : invoiceArray) {
						invoiceIdsList.add(invoice.getLong("id"));
					}
					DynamicObjectCollection invoiceItemFiles = getInvoiceFiles(invoiceIdsList);
					
					this.attachment_InvoiceNum = invoiceItemFiles.size();
					
					DataRowSet dataRowSet = new DataRowSet();
					this.attachmentcount = this.attachment_InvoiceNum;
					dataRowSet.put("eafc_attachmentcount", new IntegerField(this.attachmentcount));
					dataRowSet.put("eafc_box_id", new TextField(boxId.getValue().toString()));
					customDataRows.add(dataRowSet);
				}
			} catch (Exception e) {
				// Any failure inside the branches is only printed, and the row is not added.
				e.printStackTrace();
			}

		}
	}

	/**
	 * 格式化日期字符串
	 * 
	 * @param dateStr
	 * @return
	 * @throws ParseException
	 */
	private String formatDate(String dateStr) throws ParseException {
		// New formatter instances are created on each call; the output keeps the day part.
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日");

		Date date = inputFormat.parse(dateStr);
		String extractedDate = outputFormat.format(date);

		return extractedDate;
	}

	/**
	 * 格式化日期字符串(yyyy年MM月)
	 * 
	 * @param dateStr
	 * @return
	 * @throws ParseException
	 */
	private String formatDateMonth(String dateStr) throws ParseException {
		// Same parsing as formatDate, but the output drops the day, giving year and month only.
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月");
		Date date = inputFormat.parse(dateStr);
		String extractedDate = outputFormat.format(date);
		return extractedDate;
	
	}
	
	
	/**
	 * Asks BusRelationHelper for the archive collection data of the voucher ids under type PZ with
	 * both flags false, then sorts each related item into the bill, invoice or bank id set by its
	 * class.
	 */
	public ArchiveRelationFileDto getRelationFilesByVoucherIds(List<Long> voucherIds) {
		ArchiveRelationFileDto relationFileDto = new ArchiveRelationFileDto();
		ArcCollectionDataDto  dataDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
		
		List<ArcBaseDto> flagDtoList = dataDto.getFlagVoucherDtoList(false);
		// Items of any other ArcBaseDto subtype are ignored; adding to a set removes duplicate
		// ids.
		flagDtoList.stream().forEach(item -> {
			if(item instanceof ArcBillDto) { 
				relationFileDto.getBillIds().add(item.getId());
			}else if(item instanceof ArcInvoiceDto) {
				relationFileDto.getInvoiceIds().add(item.getId());
			}else if(item instanceof ArcBankDto) {
				relationFileDto.getBankIds().add(item.getId());
			}
		});
			
		return relationFileDto;
	}

	
	
	
	/**
	 * 获得凭证附件内容
	 * @param idList
	 * @return
	 */
	public DynamicObjectCollection getVoucherFiles(List<Long> idList) {
		// Loads the vouchers and concatenates their eafc_entryfile entries. Vouchers with no
		// entries add nothing.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null) {
            if(dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection entryFiles= dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    if (!CollectionUtils.isEmpty(entryFiles)){
                        files.addAll(entryFiles);
                    }
                }
            }
        }
        return files;
	}
	
	/**
	 * 获得单据附件内容
	 * @param idList
	 * @return
	 */
	public DynamicObjectCollection getItemFiles(List<Long> idList) {
		// Loads the ids under the eafc_base_bill type and concatenates every record's
		// eafc_entryfile entries. The count of this collection is what the print uses.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (dynamicObjects != null) {
            if(dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection entryFiles= dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    if (!CollectionUtils.isEmpty(entryFiles)){
                        files.addAll(entryFiles);
                    }
                }
            }
        }
        return files;
	}
	
	/**
	 * 获得发票附件内容
	 * @param idList
	 * @return
	 */
	public DynamicObjectCollection getInvoiceFiles(List<Long> idList) {
		// Unlike the other loaders, this one collects the invoice records themselves, keeping
		// those whose download_url is not empty.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
		DynamicObjectCollection files = new DynamicObjectCollection();
		if (dynamicObjects != null) {
			if(dynamicObjects.length > 0) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					// 获取文件路径
					String downloadUrl = dynamicObject.getString("download_url");
					if (!StringUtils.isEmpty(downloadUrl)) {
						files.add(dynamicObject);
					}
				}
			}
		}
		return files;
	}
	
	/**
	 * 对凭证号排序
	 * @param list
	 * @return
	 */
	private List<String> voucherNumSort(List<String> list) {
        // Both ends start at the first number, so a one-element list returns it as both min and
        // max.
        String minNum = list.get(0);
        String maxNum = list.get(0);

        for (String num : list) {
            // Only the text after the last hyphen is compared; a number with no hyphen is compared
            // whole.
            String[] parts = num.split("-");
            String lastPart = parts[parts.length - 1];

            try {
                // Numeric comparison keeps the order right across digit counts. For A-3, A-10 and
                // A-7 it gives min A-3 and max A-10, whereas string order would put 10 before 3.
                int numValue = Integer.parseInt(lastPart);
                // If the current min or max has a non-numeric tail, parsing it throws
                // NumberFormatException, and this number falls into the string comparison below.
                int minValue = getLastPartValue(minNum);
                int maxValue = getLastPartValue(maxNum);

                if (numValue < minValue) {
                    minNum = num;
                }
                if (numValue > maxValue) {
                    maxNum = num;
                }
            } catch (NumberFormatException e) {
                // 如果最后一部分不是数字，按照字符串进行比较
                if (lastPart.compareTo(getLastPart(minNum)) < 0) {
                    minNum = num;
                }
                if (lastPart.compareTo(getLastPart(maxNum)) > 0) {
                    maxNum = num;
                }
            }
        }

        return Arrays.asList(minNum, maxNum);
    }

    private static int getLastPartValue(String num) {
        String[] parts = num.split("-");
        String lastPart = parts[parts.length - 1].trim();
        // Throws NumberFormatException for a non-numeric tail; voucherNumSort relies on this to
        // switch to string comparison.
        return Integer.parseInt(lastPart);
    }

    private static String getLastPart(String num) {
        String[] parts = num.split("-");
        return parts[parts.length - 1].trim();
    }

}
