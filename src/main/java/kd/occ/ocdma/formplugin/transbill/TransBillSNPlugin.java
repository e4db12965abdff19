/*
 * A mobile picker for the serial numbers of one item. It lists the in-stock serial numbers of that
 * item in the out channel and keeps the chosen ones in the mulserialnumber field as a JSON object
 * mapping serial number to record id. Numbers are added by typing, by scanning in the app or by
 * scanning in WeChat; each addition goes through scanAdd and then scanAddMulSerialNumber, which
 * rejects duplicates. After binding, rows already in the JSON are ticked again. Save returns the
 * JSON to the parent.
 */
package kd.occ.ocdma.formplugin.transbill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

public class TransBillSNPlugin extends OcbaseFormMobPlugin {
    private static final Log logger = LogFactory.getLog(TransBillSNPlugin.class);

    /**
     * Control key of the serial-number list shared by every method here.
     */
    private static final String op_billlistap = "billlistap";
    private static final String BTNCONFIRM = "btnconfirm";
    /**
     * Used both as the confirm callback id and as the operation invoked to scan again.
     */
    private static final String OP_SCANQRCODE = "scanqrcode";
    private static final String BTNSAVE = "btnsave";
    /**
     * Field holding the chosen numbers as JSON text, keyed by serial number with the record id as
     * value.
     */
    private static final String MULSERIALNUMBER = "mulserialnumber";
    private static final String SNSEARCH = "snsearch";
    private static final String ISWX = "iswx";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNCONFIRM, BTNSAVE, "cardflexpanelap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initSnFilter();
        // The user agent decides whether the page runs inside WeChat; the flag is only ever set to
        // true here.
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx) {
            this.setValue(ISWX, true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A field with no JSON yields no object, so no rows are ticked.
        JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue(MULSERIALNUMBER)));

        if (snJson != null) {
            Set<String> snNumbers = snJson.keySet();
            // The keys are the serial numbers to tick in the list.
            scanSelectedSN(snNumbers);
        }

    }

    /**
     * 初始化序列号过滤条件
     */
    private void initSnFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.setValue("itemid", customParams.get("itemid"));
        this.setValue("unitid", customParams.get("unitid"));
        this.setValue("qty", customParams.get("qty"));
        this.setValue(MULSERIALNUMBER, customParams.get(MULSERIALNUMBER));
        this.setValue("thumbnail", customParams.get("thumbnail"));

        BillList billList = (BillList) this.getControl(op_billlistap);
        // The list shows only serial numbers of the passed item, in the out channel, in in-stock
        // status.
        QFilter filter = new QFilter("itemid", "=", customParams.get("itemid"));
        filter.and("channelid", "=", customParams.get("outchannelid"));
        filter.and("snstatus", "=", SnStatusEnum.INSTOCK.getValue());

        MobileControlUtils.BillListRefresh(billList, new QFilter[]{filter});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            case MULSERIALNUMBER:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTNCONFIRM:
                // A null search box becomes "", which scanAdd rejects with an empty-number tip.
                String snsearch = this.getValue(SNSEARCH) == null ? "" : String.valueOf((Object) this.getValue(SNSEARCH));
                this.scanAdd(snsearch);

                break;
            case BTNSAVE:
                BillList billList = (BillList) this.getView().getControl(op_billlistap);
                // The list's ticked rows are merged into the existing JSON; a number already
                // present has its id overwritten by the row's primary key.
                JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue(MULSERIALNUMBER)));
                if (snJson == null) {
                    snJson = new JSONObject();
                }
                ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                    snJson.put(listSelectedRow.getNumber(), listSelectedRow.getPrimaryKeyValue());
                }

                this.getView().returnDataToParent(snJson);
                this.getView().close();
                break;
            case "cardflexpanelap":
                BillList snlist = (BillList) this.getView().getControl(op_billlistap);
                // Tapping a card removes that row's serial number from the JSON. With nothing
                // stored, the tap is ignored.
                snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue(MULSERIALNUMBER)));
                if (snJson == null) {
                    break;
                }
                ListSelectedRow listSelectedRow = snlist.getCurrentSelectedRowInfo();
                snJson.remove(listSelectedRow.getNumber());
                this.setValue(MULSERIALNUMBER, snJson);
                break;
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        String customKey = e.getKey();

        logger.info(String.format("eventName:%s key:%s value:%s", eventName, customKey, value));

        // App scans arrive as a "scanQRCode" event whose JSON carries the code under "qrcode_str".
        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
            if (eventName.equals("scanQRCode")) {
                Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
                String qrCode = String.valueOf(result.get("qrcode_str"));

                boolean isAddSuccess = scanAdd(qrCode);

                // After a successful app scan the user is asked whether to continue; Yes leads to
                // confirmCallBack, which opens the scanner again.
                if (isAddSuccess) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_SCANQRCODE, this);
                    this.getView().showConfirm("扫码成功，继续？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }
            }
        } else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode") && StringUtils.equals(eventName.toLowerCase(), "scancode")) {
            JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
            String qrCode = CommonUtils.convertObjectToString(result.get("value"));

            this.scanAdd(qrCode);
        }

    }

    /**
     * 勾选已选择序列号
     *
     * @param serialnumbers
     */
    private void scanSelectedSN(Set<String> serialnumbers) {
        if (serialnumbers == null || serialnumbers.size() == 0) {
            return;
        }
        BillList billList = (BillList) this.getView().getControl(op_billlistap);
        ListSelectedRowCollection selectedRows = billList.getCurrentListAllRowCollection();
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
        // i counts each row's position in the loaded list, so the selected index matches that row.
        int i = 0;
        List<Integer> listSelectedId = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            String snNumber = selectedRow.getNumber();
            if (serialnumbers.contains(snNumber)) {
                selectedRow.setSelected(true);
                listSelectedId.add(i);
            }
            i++;
        }
        if (listSelectedId.size() > 0) {
            int index = 0;
            int[] selectedIds = new int[listSelectedId.size()];
            for (Integer selectedId : listSelectedId) {
                selectedIds[index++] = selectedId;
            }
            billList.selectRows(selectedIds);
        }

    }

    /**
     * 扫码添加
     *
     * @param qrCode
     * @return
     */
    private boolean scanAdd(String qrCode) {
        qrCode = qrCode.trim();
        if (StringUtils.isEmpty(qrCode)) {
            this.getView().showTipNotification("序列号不能为空");
            return false;
        }

        BillList billList = (BillList) this.getView().getControl(op_billlistap);
        int i = 0;
        boolean isMatchSN = false;
        ListSelectedRowCollection selectedRows = billList.getCurrentListAllRowCollection();
        // Rows are scanned in order and only the first matching row is used; i ends at that row's
        // index.
        for (ListSelectedRow selectedRow : selectedRows) {
            String snNumber = selectedRow.getNumber();
            if (!StringUtils.equals(snNumber, qrCode)) {
                i++;
                continue;
            }
            // The primary key is parsed from its text form into a long.
            long snId = Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()));

            billList.selectRows(i);
            selectedRow.setSelected(true);

            // A number already in the JSON stops here with false, after its row has already been
            // selected.
            if (!scanAddMulSerialNumber(snNumber, snId)) {
                return false;
            }

            isMatchSN = true;
            break;
        }
        if (isMatchSN == false) {
            this.getView().showTipNotification(String.format("序列号【%s】不存在或非在库状态。", qrCode));
            return false;
        }

        // The search box is cleared only after a successful add.
        this.setValue(SNSEARCH, "");

        return true;
    }

    /**
     * Adds one number and id to the JSON and refuses duplicates. For example, with {"SN1":101},
     * adding SN1 again shows a tip and returns false, while adding SN2 with id 102 stores
     * {"SN1":101,"SN2":102}.
     */
    private boolean scanAddMulSerialNumber(String qrCode, long snId) {

        qrCode = qrCode.trim();
        if (StringUtils.isEmpty(qrCode)) {
            this.getView().showTipNotification("序列号不能为空");
            return false;
        }
        JSONObject snJson = null;

        String mulserialnumber = String.valueOf((Object) this.getValue(MULSERIALNUMBER));
        if (StringUtils.isEmpty(mulserialnumber)) {
            snJson = new JSONObject();
        } else {
            snJson = JSONObject.parseObject(mulserialnumber);
        }
        // an empty field yields "null", which parses to no object
        if (snJson == null) {
            snJson = new JSONObject();
        }
        if (snJson.containsKey(qrCode)) {
            this.getView().showTipNotification(String.format("序列号【%s】已勾选", qrCode));
            return false;
        }

        snJson.put(qrCode, snId);

        this.setValue(MULSERIALNUMBER, snJson);
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only No stops here; any other result continues to the callback switch.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        switch (callBackId) {
            case OP_SCANQRCODE: //扫码
                // Invoking the scan operation again opens the scanner for the next code.
                this.getView().invokeOperation(OP_SCANQRCODE);
                break;
        }
    }
}
