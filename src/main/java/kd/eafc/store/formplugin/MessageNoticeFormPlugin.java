/*
 * Form plugin for a notice bill that tells an applicant, by email or by system message, about
 * archive returns or borrow approvals. When a new bill is created, it is prefilled from the
 * opener's custom parameters: title, content, notice type, related id and recipient rows. A picked
 * user fills that row's name, phone and email through setReceiverInfo, and the recipient text
 * field's button opens that picker. Before a submit, email rows without an address block it. After
 * a successful submit, sendMsg reloads the saved bill, sends the notice, and writes the result to
 * the bill and to the related storage-in or borrow record. A toolbar item lists the notices that
 * share this bill's apply number.
 */
package kd.eafc.store.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.eafc.common.constant.store.FpyMessageNoticeConstant;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 申请单发系统消息或邮件给申请人通知
 */
public class MessageNoticeFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Used by sendSysMsg and sendEmail to log the recipients, the content and what the send call
     * returned.
     */
    private final static Log logger = LogFactory.getLog(MessageNoticeFormPlugin.class);

    /**
     * Routes toolbar clicks to itemClick and the fpy_recipient button to click; the null check
     * skips that listener when getControl finds no such field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
        final TextEdit userEdit = this.getControl("fpy_recipient");
        if (userEdit != null) {
            userEdit.addButtonClickListener(this);
        }
    }

    /**
     * Prefills a new bill from the opener's custom params; it can add up to two entry rows, one
     * from the email/recipient params and one from applicantId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        Object applyNo = customParam.get("applyNo");
        Object storeType = customParam.get("storeType");
        Object givebackDate = customParam.get("givebackDate");
        Object pkValue = customParam.get("pkValue");
        Object applicantId = customParam.get("applicantId");
        Object email = customParam.get("email");
        Object recipient = customParam.get("recipient");

        // The row built from these params carries only the recipient text and email, not
        // fpy_recipient_select, so the system-message branch of sendMsg skips it.
        if (StringUtil.isNotEmpty(email)) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("fpy_recipient", recipient, rowIndex);
            this.getModel().setValue("fpy_email", email, rowIndex);
        }

        // Header fields, the generated content and the applicant row are all set only when both
        // storeType and applyNo were passed.
        if (storeType != null && applyNo != null) {
            this.getModel().setValue("fpy_apply_no", applyNo);
            this.getModel().setValue("fpy_notice_type", storeType);
            this.getModel().setValue("fpy_related_id", pkValue);

            // For these three store types the content is a return reminder; the two %s slots take
            // applyNo and then the raw givebackDate param, not the parsed Date.
            if (storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_1.getValue()) ||
                    storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_2.getValue()) ||
                    storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_3.getValue()) ) {
                StringBuilder sb = new StringBuilder("您好，申请单：%s的实物档案归还到期时间为：%s，");
                if (givebackDate!=null) {
                    Date date = DateUtils.parseDate(givebackDate);
                    // Date.compareTo returns -1 only when the return date is earlier than the start
                    // of today, so the overdue phrase is added only for a day already past.
                    if(date.compareTo(DateUtils.getToday()) == -1) {
                        sb.append("当前已逾期，");
                    }
                }
                sb.append("请及时将相关实物档案归还库房！");

                // Formatting runs after the optional overdue phrase is appended; neither appended
                // phrase contains a format specifier, so only the two slots are filled.
                String noticeContent = String.format(sb.toString(), applyNo, givebackDate);
                this.getModel().setValue("fpy_notice_content", noticeContent);

                // applyNo+"" turns any param type into text; for applyNo "A001" the title becomes
                // "申请单A001实物档案归还通知".
                String title = "申请单".concat(applyNo+"")
                        .concat("实物档案归还通知");
                this.getModel().setValue("fpy_notice_title", title);
            } else if (storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_4.getValue())) {
                if(null == givebackDate) {
                    // Only the first loaded record is used; if none matches pkValue, content and
                    // title are left unset.
                    QFilter qFilter = new QFilter("id", "in", pkValue);
                    DynamicObject[] borrowApplies = BusinessDataServiceHelper.load("fpy_borrow_manage",
                            "id, eafc_borrow_type,billstatus,eafc_borrow_no", qFilter.toArray());
                    StringBuilder contentSb = new StringBuilder();
                    if (borrowApplies.length > 0) {
                        String content = String.format("您的借阅单号：%s申请已通过，请使用 %s 进行查看。",
                                borrowApplies[0].getString("eafc_borrow_no"),
                                EafcUtil.getGuestUrl(null, "eafc_aruse_borrow_apply",
                                        borrowApplies[0].getString("id")));
                        contentSb.append(content);
                        // The sentence about collecting the physical files is added for every
                        // borrow type except "1".
                        if (!"1".equals(borrowApplies[0].getString("eafc_borrow_type"))) {
                            contentSb.append("申请中的实物档案请到库房中领取并作出库确认！");
                        }

                        this.getModel().setValue("fpy_notice_content", contentSb.toString());
                        this.getModel().setValue("fpy_notice_title", "档案借阅");
                    }

                    }else {
                    StringBuilder sb = new StringBuilder("您好，申请单：%s的实物档案归还到期时间为：%s，");
                    if (givebackDate!=null) {
                        Date date = DateUtils.parseDate(givebackDate);
                        if(date.compareTo(DateUtils.getToday()) == -1) {
                            sb.append("当前已逾期，");
                        }
                    }
                    sb.append("请及时将相关实物档案归还库房！");

                    String noticeContent = String.format(sb.toString(), applyNo, givebackDate);
                    this.getModel().setValue("fpy_notice_content", noticeContent);

                    String title = "申请单".concat(applyNo+"")
                            .concat("实物档案归还通知");
                    this.getModel().setValue("fpy_notice_title", title);

                }

            }

            // The (Long) cast needs applicantId to be passed as a Long; any other type throws
            // ClassCastException here.
            if (applicantId != null) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                setReceiverInfo((Long) applicantId, rowIndex);

                this.getModel().setValue("fpy_recipient_select", applicantId, rowIndex);
            }
        }
    }

    /**
     * When no applicantId is passed, the channel dropdown is narrowed to just the VAR_1 (email)
     * item. If that item is not among the property's combo items, the dropdown keeps all its
     * items.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        Object applicantId = customParam.get("applicantId");
        if (applicantId == null) {
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            ComboProp property = (ComboProp) dataEntityType.getProperty("fpy_notice_channel");
            List<ValueMapItem> comboItems = property.getComboItems();
            Optional<ValueMapItem> emailOp = comboItems.stream().filter(item -> FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue().equals(item.getValue())).findFirst();
            ComboEdit noticeChannel = this.getView().getControl("fpy_notice_channel");
            emailOp.ifPresent(v -> {
                LocaleString name = v.getName();
                List<ComboItem> cbItems = new ArrayList<>();
                // The label is taken from the entity's own combo item, so only the item list
                // changes, not its text.
                cbItems.add(new ComboItem(name, FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue()));
                noticeChannel.setComboItems(cbItems);
            });
        }
    }

    /**
     * A pick in fpy_recipient_select fills that row through setReceiverInfo. Only the first change
     * set entry is read. Clearing the field (null) leaves the previous name, phone and email in
     * place.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        switch (key) {
            case "fpy_recipient_select":
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject recipient = (DynamicObject) changeData.getNewValue();
                int rowIndex = changeData.getRowIndex();
                if (recipient != null) {
                    setReceiverInfo(recipient.getLong("id"), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call returns a new, empty list.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Looks up the user by id and overwrites the name, phone and email of the entry row at index;
     * it is shared by the applicant prefill and by user picks.
     */
    private void setReceiverInfo(long userId, int index) {
        Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(userId);
        this.getModel().setValue("fpy_recipient", userMap.get("name"), index);
        this.getModel().setValue("fpy_phone", userMap.get("phone"), index);
        this.getModel().setValue("fpy_email", userMap.get("email"), index);
    }

    /**
     * A button click on fpy_recipient opens the fpy_recipient_select picker; the chosen user then
     * reaches the row through propertyChanged.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit sourceCtrl = (TextEdit) evt.getSource();
            final String key = sourceCtrl.getKey();
            switch (key) {
                case "fpy_recipient":
                    BasedataEdit userEdit = this.getControl("fpy_recipient_select");
                    userEdit.click();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only a successful submit sends the notice. A null or failed result returns early, so nothing
     * is sent and no status is written.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "submit":
                sendMsg(operationResult);
                break;
            default:
                break;
        }
    }

    /**
     * The fpy_viewnotice toolbar item opens the list of notices for this apply number; other items
     * are ignored.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            case "fpy_viewnotice":
                openNoticeListPage();
                break;
            default:
                break;
        }
    }

    /**
     * Shows fpy_message_notice records in a modal 1200x800 list, filtered to this bill's apply
     * number; this page's id is passed as parentViewId.
     */
    private void openNoticeListPage() {

        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        // 设置列表表单标识
        lsp.setFormId("bos_list");
        // 设置业务对象id
        lsp.setBillFormId("fpy_message_notice");
        // 设置弹出方式
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置view Id
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        // 设置关闭回调
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        // 是否显示标题
        lsp.setShowTitle(true);
        // 是否有右键操作项
        lsp.setHasRight(true);
        // The cast needs fpy_apply_no to hold a String value.
        String applyNo = (String) this.getModel().getValue("fpy_apply_no");
        // 设置附加过滤条件
        QFilter filter = new QFilter("fpy_apply_no", "=", applyNo);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        // 打开列表
        this.getView().showForm(lsp);
    }

    /**
     * Reloads the bill by the first successful pk, so the notice uses saved data rather than
     * values still on the view. With no entry rows or no usable recipients it returns before any
     * status is written.
     */
    public void sendMsg(OperationResult operationResult) {
        Object pkValue = operationResult.getSuccessPkIds().get(0);
        DynamicObject msgObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_message_notice");
        DynamicObjectCollection items = msgObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(items)) return;
        //消息内容
        String content = msgObj.getString("fpy_notice_content");
        //消息标题
        String title = msgObj.getString("fpy_notice_title");
        //通知渠道
        String noticeChannel = msgObj.getString("fpy_notice_channel");
        //相关id
        Long relatedId = msgObj.getLong("fpy_related_id");
        //通知类型
        String noticeType = msgObj.getString("fpy_notice_type");
        // One flag decides both this bill's billstatus (VAR_2 on success, VAR_3 on failure) and
        // the related record's status.
        boolean result;
        //邮件
        if (FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue().equals(noticeChannel)) {
            // isNotEmpty drops null and empty addresses but keeps whitespace-only ones;
            // beforeDoOperation has already rejected blank ones on the view.
            List<String> emails = items.stream().map(item -> item.getString("fpy_email"))
                    .filter(email -> StringUtils.isNotEmpty(email))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(emails)) {
                return;
            }
            result = sendEmail(title, emails, content);
        }
        //系统消息
        else {
            // Rows without a picked user (e.g. the row from the email param) are dropped before sending.
            List<Long> userIds = items.stream().map(item -> item.getDynamicObject("fpy_recipient_select"))
                    .filter(user -> user != null).map(user -> user.getLong("id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(userIds)) {
                return;
            }
            result = sendSysMsg(title, userIds, content);
        }
        //发送成功/失败
        String billStatus = result ? FpyMessageNoticeConstant.Billstatus.VAR_2.getValue()
                : FpyMessageNoticeConstant.Billstatus.VAR_3.getValue();
        msgObj.set("billstatus", billStatus);
        // The notice bill is updated first, then the related record through
        // updateRelatedSendStatus.
        SaveServiceHelper.update(msgObj);
        updateRelatedSendStatus(relatedId, noticeType, result);
    }

    /**
     * Chooses the related record by notice type. For VAR_1 to VAR_3 it sets fpy_recall_status on
     * fpy_storage_in using FpyRecallStatus values. For VAR_4 it updates fpy_borrow_manage. Other
     * types, or a record that is not found, change nothing.
     */
    public void updateRelatedSendStatus(Long relatedId, String noticeType, boolean result) {
        if (noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_1.getValue())||
                noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_2.getValue())||
                noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_3.getValue())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(relatedId, "fpy_storage_in");
            if (dynamicObject == null) return;
            String status = result ? FpyStorageInConstant.FpyRecallStatus.VAR_2.getValue() : FpyStorageInConstant.FpyRecallStatus.VAR_1.getValue();
            dynamicObject.set("fpy_recall_status", status);
            SaveServiceHelper.update(dynamicObject);
        }
        else if (noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_4.getValue())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(relatedId, "fpy_borrow_manage");
            if (dynamicObject == null) return;
            // The givebackDate param of the current view picks the field, matching the two VAR_4
            // cases in afterCreateNewData. With a date it sets fpy_recall_status to "2" or "1";
            // without one it sets fpy_notice_status to "2" or "3".
            Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
            Object givebackDate = customParam.get("givebackDate");
            if (null != givebackDate) {
                String status = result ? "2" : "1";
                dynamicObject.set("fpy_recall_status", status);
            } else {
                String status = result ? "2" : "3";
                dynamicObject.set("fpy_notice_status", status);
            }

            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * 发送系统消息
     *
     * @param userIds
     */
    public boolean sendSysMsg(String title, List<Long> userIds, String content) {
        // Logs the recipient ids as JSON together with the full content before sending.
        logger.info("sendSysMsg userIds={}, content={}", JSONObject.toJSONString(userIds), content);
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle(title);
        message.setUserIds(userIds);
        message.setSenderName("电子档案云消息");
        message.setTag("重要,必读");
        message.setContent(content);

        Long msgId = MessageCenterServiceHelper.sendMessage(message);
        logger.info("sendSysMsg msgId={}", msgId);
        if (msgId == null || msgId == 0) {
            return false;
        }
        return true;
    }

    /**
     * 发送邮件
     *
     * @param emails
     */
    public boolean sendEmail(String title, List<String> emails, String content) {
        logger.info("sendEmail emails={}, content={}", JSONObject.toJSONString(emails), content);
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setTitle(title);
        emailInfo.setContentMimeType("HTML");
        emailInfo.setContent(content);
        emailInfo.setReceiver(emails);
        Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
        logger.info("sendEmail result={}", JSONObject.toJSONString(result));
        if (!"0".equals(result.get("code").toString())) {
            return false;
        }
        return true;
    }

    /**
     * Before a submit on the email channel, the first row with a blank email (whitespace counts as
     * blank) shows an error and cancels the submit. The system-message channel and an empty entry
     * list pass unchecked; sendMsg returns early for those.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("submit".equals(operationKey)) {
            DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryCollection)) {
                // 获取通知渠道
                String noticeChannel = (String) this.getModel().getValue("fpy_notice_channel");
                if (FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue().equals(noticeChannel)) {
                    for (DynamicObject dynamicObject : entryCollection) {
                        String email = dynamicObject.getString("fpy_email");
                        if (StringUtils.isBlank(email)) {
                            this.getView().showErrorNotification("通知渠道为邮件，接收人邮箱不能为空");
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }
}
