/*
 * Runs a mobile list of transfer bills ("ococic_transbill"). Every list load goes through
 * refreshBillList or tabSelected, which rebuild one QFilter through getBillFilter: the user's
 * authorized channels, then the tab's bill status, then the search text, then a date window.
 * Buttons check the selected row's bill status before they open the edit form, delete after a
 * confirm box, undo a submit, or run the submit, audit and confirmpush chain. Each step ends by
 * refreshing the list, and forms opened with the add form id refresh it again when they close.
 */
package kd.occ.ocdma.formplugin.transbill;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

public class TransBillListPlugin extends OcbaseFormMobPlugin
        implements TabSelectListener, MobileSearchTextChangeListener, CreateListDataProviderListener, ListRowClickListener
{
    /**
     * Status codes matched together by the tab whose key is "d" in getBillFilter.
     */
    private static final String billStatusArray[] = { "A", "B" };// 暂存 已提交
    /**
     * Keys of the controls this plugin listens to; they must match the control keys on the mobile
     * form, because click and tabSelected switch on them.
     */
    private static final String btnadd = "btnadd";
    private static final String btnedit = "btnedit";
    private static final String btndelete = "btndelete";
    private static final String btntrans = "btntrans";
    private static final String btnunsubmit = "btnunsubmit";
    private static final String op_billlistap = "billlistap";
    private static final String op_tabap = "tabap";
    private static final String op_ordersearch = "ordersearch";
    private static final String enddate = "enddate";
    private static final String startdate = "startdate";
    private static final String outbilldatespan = "outbilldatespan";

    /**
     * Used both as the form to open and as the close-callback action id, which is how
     * closedCallBack recognises forms opened here.
     */
    private static final String OCDMA_TRANSBILL_ADD = "ocdma_transbill_add";

    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered first; the three listener types below then route tab,
        // button, search and row events into this plugin.
        super.registerListener(e);
        this.addTabSelectListener(this, new String[] { op_tabap });
        this.addClickListeners(new String[] { btnadd, btnedit, btndelete, btntrans, btnunsubmit });
        MobileSearch search = (MobileSearch) this.getControl(op_ordersearch);
        search.addMobileSearchTextChangeListener(this);
        BillList billList = (BillList) this.getControl(op_billlistap);
        billList.addListRowClickListener(this);
    }

    /**
     * 根据页面状态，处理页面选项卡
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // An "opkey" parameter names a tab to open on. Selecting it before refreshBillList lets
        // the first load read that tab through tab.getCurrentTab().
        Object opKey = this.getParameter("opkey");
        if (!ObjectUtils.isEmpty(opKey)) {
            Tab tab = (Tab) this.getControl(op_tabap);
            String tbKey = opKey.toString();
            tab.selectTab(tbKey);
            tab.activeTab(tbKey);
        }
        refreshBillList();
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // All branches act on the row currently selected in the bill list. Status "A" is the only
        // one editable or deletable, and "B" is the only one that can be unsubmitted.
        String key = ((Control) evt.getSource()).getKey();
        BillList billList = (BillList) this.getControl(op_billlistap);
        switch (key) {
            case btnedit:// 修改订单
                String billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                if (billStatus.equals("A")) {
                    showForm(OperationStatus.EDIT, OCDMA_TRANSBILL_ADD);
                } else {
                    this.getView().showTipNotification("只能修改暂存的订单。");
                }
                break;
            case btndelete:// 删除订单
                if (billList.getCurrentSelectedRowInfo().getBillStatus().equals("A")) {
                    // The confirm id btndelete is what confirmCallBack switches on, so deletion
                    // happens there only after the user answers Yes.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(btndelete, this);
                    this.getView().showConfirm("是否删除选中订单？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    this.getView().showTipNotification("只能删除暂存的订单。");
                }
                break;
            case btntrans:// 一键调拨
                billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                // The status decides where the one-click chain starts; see transbill.
                transbill(billStatus);
                break;
            case btnunsubmit:
                billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                if (billStatus.equals("B")) {
                    Object billid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                    // The status check above runs before this key check, so an empty selection is
                    // reported here only when the status is already "B".
                    if (ObjectUtils.isEmpty(billid)) {
                        this.getView().showTipNotification("请选中数据行。");
                        return;
                    }
                    Object[] objectIds = new Object[] { billid };
                    OperateOption option = CommonUtils.getOperateOption();
                    // Runs the platform "unsubmit" operation on the single selected bill. On
                    // failure the operation result is shown and the list is left as it was.
                    OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ococic_transbill", objectIds,
                            option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    } else {
                        this.getView().showSuccessNotification("撤销成功");
                        refreshBillList();
                    }

                } else {
                    this.getView().showTipNotification("只有已提交状态的订单才能撤销。");
                }
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // Any text change in the search box reloads the list; getBillFilter reads the box's
        // current text itself.
        String key = ((Control) mobileSearchTextChangeEvent.getSource()).getKey();
        switch (key) {
            case op_ordersearch:
                refreshBillList();
                break;
        }
    }

    /**
     * 后台操作执行后，根据操作弹出页面
     *
     * @param args
     *            事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            // The "new" operation opens the add form in ADDNEW status without a billid. Its close
            // callback id is the form id, so closing it refreshes the list.
            case "new":// 新建标签页添加按钮点击
                showAddForm(OperationStatus.ADDNEW, OCDMA_TRANSBILL_ADD);
                break;
        }
        super.afterDoOperation(args);
    }

    /**
     * 选项卡选择事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The control key is lower-cased before the match. The filter uses the tab key carried by
        // the event rather than reading the Tab control, as refreshBillList does.
        String key = ((Control) tabSelectEvent.getSource()).getKey().toLowerCase();
        switch (key) {
            case op_tabap:// 选项卡点击
                BillList billList = (BillList) this.getControl(op_billlistap);
                MobileControlUtils.BillListRefresh(billList,
                        new QFilter[] { getBillFilter(tabSelectEvent.getTabKey()) });
                break;
        }
    }

    /**
     * 字段值修改
     *
     * @param e
     *            字段值修改事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the start date, end date or preset span rebuilds the whole filter, and
        // setDateFilter decides which of them wins.
        String key = e.getProperty().getName();
        switch (key) {
            case startdate:// 选择开始时间
            case enddate:// 选择结束时间
            case outbilldatespan:// 下拉框选择时间
                refreshBillList();
                break;
        }
    }

    /**
     * Same as showForm but passes no "billid", so the opened form has no existing bill to load.
     */
    private void showAddForm(OperationStatus operationStatus, String formId) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);// 设置打开页面状态
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 表单列表主键值传递
     *
     * @param operationStatus
     * @param formId
     */
    private void showForm(OperationStatus operationStatus, String formId) {
        BillList billList = (BillList) this.getControl(op_billlistap);
        // The selected row's primary key becomes the "billid" custom parameter of the opened form.
        // Edit and row-click views both go through here with different statuses.
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);// 设置打开页面状态
        mobileFormShowParameter.setCustomParam("billid", pkId);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 执行后台调拨操作
     *
     * @param billStatus
     */
    private void transbill(String billStatus) {
        BillList billList = (BillList) this.getControl(op_billlistap);
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        Object[] pkIds = { pkId };
        OperateOption option = CommonUtils.getOperateOption();

        OperationResult result;
        // Runs the operations in order and stops at the first failure, showing that result.
        // Example for "A": submit succeeds and audit fails, so confirmpush is skipped and the bill
        // stays submitted. The refresh after the switch still runs, so the list shows that partial
        // progress.
        switch (billStatus) {
            case "A":// 待提交
                result = OperationServiceHelper.executeOperate("submit", "ococic_transbill", pkIds, option);
                if (!result.isSuccess()) {
                    this.getView().showOperationResult(result);
                } else {
                    result = OperationServiceHelper.executeOperate("audit", "ococic_transbill", pkIds, option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    } else {
                        result = OperationServiceHelper.executeOperate("confirmpush", "ococic_transbill", pkIds, option);
                        if (!result.isSuccess()) {
                            this.getView().showOperationResult(result);
                        } else {
                            this.getView().showSuccessNotification("一键调拨成功");
                        }
                    }
                }
                refreshBillList();
                break;
            case "B":// 已提交
                // An already submitted bill skips submit and starts from audit.
                result = OperationServiceHelper.executeOperate("audit", "ococic_transbill", pkIds, option);
                if (!result.isSuccess()) {
                    this.getView().showOperationResult(result);
                } else {
                    result = OperationServiceHelper.executeOperate("confirmpush", "ococic_transbill", pkIds, option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    } else {
                        this.getView().showSuccessNotification("一键调拨成功");
                    }
                }
                refreshBillList();
                break;
            case "C":
                // Status "C" only gets a tip, and no operation or refresh runs.
                getView().showTipNotification("只能一键入库【待完成】的订单。");
                break;
            default:
                // Any other status, including one not known here, is reported with its code, and
                // the method returns without refreshing.
                getView().showTipNotification(
                        String.format("入库失败：订单状态【%s】不合法。", billStatus));
                return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the string given to CloseCallBack when the form was opened.
        String key = closedCallBackEvent.getActionId();
        // Only forms opened with OCDMA_TRANSBILL_ADD trigger a refresh. This includes the "new"
        // add form.
        if (StringUtils.equals(key, OCDMA_TRANSBILL_ADD)) {
            refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only an explicit No stops here; any other result goes on to the switch below.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }

        // Matches the id given to the ConfirmCallBackListener in click.
        switch (callBackId) {
            case btndelete:
                BillList billList = (BillList) this.getControl(op_billlistap);
                // The bill to delete is the row selected when the confirm box closes. It is
                // reloaded and deleted through the "delete" operation. The list refreshes only on
                // success, and a failure shows its result.
                Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "ococic_transbill");
                OperationResult delResult = OperationUtil.invokeOperation(bill, "delete");
                if (delResult.isSuccess()) {
                    refreshBillList();
                } else {
                    this.getView().showOperationResult(delResult);
                }
                break;
        }

    }

    private void refreshBillList() {
        // Rebuilds the filter from the tab that is current now, so search, date and button
        // refreshes all keep the active tab's status filter.
        BillList billList = (BillList) this.getControl(op_billlistap);
        Tab tab = (Tab) this.getControl(op_tabap);
        String curTabKey = tab.getCurrentTab();
        MobileControlUtils.BillListRefresh(billList, new QFilter[] { getBillFilter(curTabKey) });
    }

    /**
     * 列表行点击事件
     *
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        // Each row click opens the selected bill read-only in the same form used for editing.
        showForm(OperationStatus.VIEW, OCDMA_TRANSBILL_ADD);
    }

    /**
     * 获取列表过滤条件
     *
     * @param key
     * @return
     */
    private QFilter getBillFilter(String key) {
        // Starts from the channel filter, so every tab, search and date condition is combined with
        // channel access.
        QFilter filter = getBillChannelFilter();
        // Tab key mapping: "d" keeps statuses A and B, "tp_all" adds no status condition, and any
        // other key is upper-cased and used as the status. For example, tab key "c" filters
        // billstatus = "C".
        switch (key) {
            case "d":
                filter.and("billstatus", "in", billStatusArray);
                break;
            case "tp_all":
                break;
            default:
                filter.and("billstatus", "=", key.toUpperCase());
                break;
        }

        // 获得关键字过滤条件
        MobileSearch search = (MobileSearch) this.getControl(op_ordersearch);
        String searchText = search.getText();
        // Blank or whitespace-only text adds no condition. Otherwise a full-text match is added
        // over bill number, item name and item number.
        if (searchText != null && !"".equals(searchText.trim())) {
            filter = filter.and(
                    QMatches.ftlike(new String[] { searchText }, new String[] { "billno,itementry.itemid.name,itementry.itemid.number" }));
        }
        setDateFilter(filter);
        return filter;
    }

    /**
     * 设置日期过滤条件
     *
     * @param filter
     */
    private void setDateFilter(QFilter filter) {
        // An explicit range needs both dates. It then overrides the preset span, running from the
        // start of the start day to the end of the end day.
        Date startDate = (Date) this.getValue(startdate);
        Date endDate = (Date) this.getValue(enddate);
        if (startDate != null && endDate != null) {
            filter.and("bizdate", ">=", DateUtil.getDayFirst(startDate));
            filter.and("bizdate", "<=", DateUtil.getDayLast(endDate));
            return;
        }

        // With no span chosen the code falls back to "F", the same as the default branch. Any
        // unknown code also lands there.
        Object outbilldateSpan = this.getValue(outbilldatespan);
        String selectDate = "F";// 默认为今天
        if (!CommonUtils.isNull(outbilldateSpan)){
            selectDate = outbilldateSpan.toString();
        }
        switch (selectDate) {
            case "A": // 最近7天
                // Six days back plus today gives seven days. For example, run on the 10th, it
                // starts at the beginning of the 4th. There is no upper bound, so later-dated
                // bills also match.
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(6))));
                break;
            case "B": // 本月
                // Starts at the first day of the current month, with no upper bound.
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                break;
            case "C": // 近三月
                // Goes back 90 days from now, with no upper bound.
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90))));
                break;
            case "E":// 昨天
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                // Single-day presets use a lower bound at the day's first instant and a strict
                // upper bound at the day's last instant, both from DateUtil.
                filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                break;
            case "D":// 前天
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
                filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
                break;
            case "G":// 明天
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
                filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
                break;
            case "F":// 今天
            default:
                // Today is the default window when neither an explicit range nor a span is set.
                filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
                filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
                break;
        }
    }

    /**
     * 订单渠道过滤条件
     *
     * @return
     */
    private QFilter getBillChannelFilter() {
        QFilter filter = null;
        // Bills are limited to the channels the current user is authorized for. With a null or
        // empty list the filter matches only bills whose outchannelid is 0.
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        if (channelIds != null && channelIds.size() > 0) {
            filter = new QFilter("outchannelid", "in", channelIds);
        } else {
            filter = new QFilter("outchannelid", "=", 0L);
        }
        return filter;
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {

    }

}
