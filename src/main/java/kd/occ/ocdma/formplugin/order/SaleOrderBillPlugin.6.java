package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
	/**
	 * 校验
	 * @return: boolean
	 */
	private boolean validator() {
		
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		
		DynamicObject receiveAddress = (DynamicObject)dataEntity.getDynamicObject("receiveaddressid");
		if(null == receiveAddress) {
			throw new KDBizException("请填写收货地址。");
		}
		
		//判断订货渠道、销售渠道是否已禁用
		Long orderChannelId = (Long)getModel().getValue(String.join("_", "orderchannelid", "id"));
		Long saleChannelId = (Long)getModel().getValue(String.join("_", "salechannelid", "id"));
		
		//经销商->直营组织 无销售渠道
        if(saleChannelId < 1L) {
            Long supplierId = (Long)getModel().getValue(String.join("_", "supplierid", "id"));
            DynamicObject channelAuthorize = BusinessDataServiceHelper.loadSingle(supplierId, "ocdbd_channel_authorize", 
                        String.join(",", "saleorg", 
                                    String.join(".", "saleorg", "name"),
                                    "salechannel",
                                    String.join(".", "salechannel", "name")
                                    ));
            if(channelAuthorize != null && channelAuthorize.get("salechannel") != null) {
                DynamicObject saleChannel =  channelAuthorize.getDynamicObject("salechannel");
                saleChannelId = saleChannel.getLong("id");
            }
        }
        
		// Both ids go into one "in" filter, so a disabled flag on either channel fails the check.
		// When both ids are equal, only one row comes back.
		List<Long> channelIds = new ArrayList<>(2);
		channelIds.add(orderChannelId);
		channelIds.add(saleChannelId);
		
		DynamicObject[] channels = BusinessDataServiceHelper.load("ocdbd_channel", 
				String.join(",", "name", "enable", "id"), 
				new QFilter[] {
						new QFilter("id", "in", channelIds.toArray())
				});
		if(null == channels || channelIds.isEmpty()) {
			throw new KDBizException("订货渠道或销售渠道已不存在，请重新选择。");
		}
		for(DynamicObject temp : channels) {
			// An empty enable value does not count as disabled.
			if(kd.occ.ocbase.common.util.StringUtils.isNotEmpty(
					temp.getString("enable"))
					&& EnableStatusEnum.DISABLE.getValue().equals(temp.getString("enable"))) {
				throw new KDBizException("订货渠道或销售渠道已禁用，请重新选择。");
			}
		}
		
		DynamicObjectCollection entries = getModel().getEntryEntity("itementry");
		if(null == entries || entries.isEmpty()) {
			throw new KDBizException("至少要有一条商品明细分录。");
		}
		
		int rowIndex = 0;
		for(DynamicObject entry : entries) {
			rowIndex += 1;
			Object qty = entry.get("qty");
			// Zero or negative quantities are rejected. The 1-based rowIndex matches the row
			// number in the message.
			if(BigDecimalUtil.toBigDecimal(qty).compareTo(BigDecimal.ZERO) <= 0) {
				throw new KDBizException(String.format("第%1$s行商品数量不能为0。", rowIndex));
			}
			BigDecimal price = entry.getBigDecimal("price");
			boolean isPresent = entry.getBoolean("ispresent");
			// Gift rows (ispresent) may carry a zero price; every other row needs a positive
			// price.
			if(!isPresent && price.compareTo(BigDecimal.ZERO) <= 0) {
				throw new KDBizException(String.format("第%1$s行商品单价不能为0， 请联系价格管理员维护正确的价格。", rowIndex));
			}
		}
		
		return true;
	}
	
 	/**
	* 组装金额冲抵分录
	* @return: void
	*/
	private void buildRecEntryData(DynamicObject newOrder) {
		DynamicObjectCollection recEntrys = (DynamicObjectCollection)newOrder.getDynamicObjectCollection("recentryentity");
		// The order's offset rows are always cleared first. If neither rebate nor the account
		// model is enabled, the order ends up with no offset rows.
		recEntrys.clear();
		
		// 是否使用返利
		boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
		//是否启用账户模型
		boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
		
		if(!(isUseRebateAmount || isEnableBalModel)) {
			return;
		}
		
		IDataModel model = this.getModel();
		
		DynamicObjectCollection modelRecEntries = model.getEntryEntity("recentryentity");
		if(null != modelRecEntries) {
			for(int rowIndex = 0; rowIndex < modelRecEntries.size(); rowIndex ++) {
				DynamicObject entry = (DynamicObject)modelRecEntries.get(rowIndex);
				DynamicObject newRecEntry = (DynamicObject)recEntrys.addNew();
				// seq is 1-based, so the first model row gets seq 1.
				newRecEntry.set("seq", rowIndex+1);
				Object receiptOffsetObject = getEntryF7PKValue("recentryentity", "receiptoffset", rowIndex);
				if(null != receiptOffsetObject) {
					DynamicObjectUtils.setDynamicObjectLPkValue(newRecEntry, "receiptoffsetid", (Long)receiptOffsetObject);
				}
				Object accountTypeObject = getEntryF7PKValue("recentryentity", "accounttype", rowIndex);
				if(null != accountTypeObject) {
					DynamicObjectUtils.setDynamicObjectLPkValue(newRecEntry, "accounttypeid", (Long)accountTypeObject);
				}
				//金额冲抵可用余额
				newRecEntry.set("availablebalance", entry.get("availablebalance"));
				//金额冲抵单据金额
				newRecEntry.set("billamount", entry.get("billamount"));
				//金额冲抵使用金额/占用金额
				newRecEntry.set("usedamount", entry.get("usedamount"));
				//金额冲抵金额是否充裕
				newRecEntry.set("isenough", entry.get("isenough"));
				//金额冲抵金额是否可分摊冲抵
				newRecEntry.set("isshareoffset", entry.get("isshareoffset"));
				//金额冲抵提示信息
				newRecEntry.set("tipmsg", entry.get("tipmsg"));
				//金额冲抵账户体归集关系
				newRecEntry.set("cashpoolid", entry.get("cashpoolid"));   
				// Extension fields are copied after the standard fields above.
				MobExtendHelper.setMobExtToOrmExt(entry, newRecEntry, this.getView().getEntityId(), "ocbsoc_saleorder");
			}
		}
		
		if(!CommonUtils.isNull(recEntrys)) {
			// Fills in the referenced objects behind the id-only values set above. This is skipped
			// when no rows were added.
			BusinessDataServiceHelper.loadRefence(recEntrys.toArray(), recEntrys.getDynamicObjectType());
		}
	}
	
	/**
	 * 判断是否是组合商品分录
	 * @return: boolean
	 */
	private boolean isCombEntry(DynamicObject itemDynObj) {
		// A row is a combination entry only when its item type id equals the COMBINEGOODS value. A
		// null row never is.
		return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
	}
	
	protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj, DynamicObject parentEntryDynObj) {
		//送货计划行号
		deliverEntryDynObj.set("seq", 1);
		
		setSubRowInfo(deliverEntryDynObj, parentEntryDynObj);
	}
	
	/**
	 * 设置组合商品父行商品信息
	 * @return: void
	 */
	private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
		//组合商品父项商品
		planEntryDynObj.set("sub_itemid", parentEntryDynObj.get("itemid"));
		// 组合商品父项商品 - 销售属性
		planEntryDynObj.set("sub_saleattrid", parentEntryDynObj.get("saleattrid"));
		planEntryDynObj.set("sub_unitid", parentEntryDynObj.get("unit"));
		// The sub quantities come from the parent's approved quantities in each unit, not from its
		// ordered ones.
		planEntryDynObj.set("sub_qty", parentEntryDynObj.get("approveqty"));	
		planEntryDynObj.set("sub_baseunitid", parentEntryDynObj.get("baseunit"));
		planEntryDynObj.set("sub_baseqty", parentEntryDynObj.get("approvebaseqty"));			
		planEntryDynObj.set("sub_assistunitid", parentEntryDynObj.get("assistunitid"));
		planEntryDynObj.set("sub_assistqty", parentEntryDynObj.get("approveassistqty"));
		//送货日期
		planEntryDynObj.set("sub_requestdate", parentEntryDynObj.get("entryrequestdate"));
	}
	
	
	private void deleteCartAfterSave(DynamicObject newOrder) {
		DynamicObjectCollection pageEntry = this.getModel().getEntryEntity("itementry");
		// Rows with cart id 0 did not come from a cart and are left out, so they never count
		// toward the expected delete total.
		List<Long> cartIdList = (List<Long>)pageEntry.stream().filter(r -> r.getLong("cartid") != 0).map(r-> r.getLong("cartid"))
        		.collect(Collectors.toList());
		
		List<Long> itemIds = new ArrayList<>();
		if(newOrder != null) {
		    DynamicObjectCollection itemEntry = newOrder.getDynamicObjectCollection("itementry");
		    // Only rows with combineparentid 0 are taken, so the component rows of a combination
		    // item add no item ids.
		    List<Long> ids = (List<Long>)itemEntry.stream().filter(r -> r.getLong("combineparentid") == 0).map(r-> r.getLong(String.join("_", "itemid", "id")))
		            .collect(Collectors.toList());
		    itemIds.addAll(ids);
		}
		if(kd.occ.ocbase.common.util.StringUtils.isNotNull(cartIdList)) {
			int deleteCount = SaleOrderHelper.deleteCartByIds(cartIdList, itemIds);
			// Fewer rows deleted than cart ids means some of these cart rows were already ordered
			// by someone else. The view is closed, the badge is refreshed, the saved order is
			// unsubmitted, and the exception then aborts the operation.
			if(deleteCount < cartIdList.size()) {
			    this.getView().close();
				this.getView().showTipNotification("操作失败，此购物车有商品已被他人下单");
				setCartBadgeInfo();
				long id = (Long)this.getModel().getValue("id");
				// The unsubmit runs before the throw so that the order just saved from these cart
				// rows does not stay submitted.
				OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_saleorder", new Long[]{id} , CommonUtils.getOperateOption());
				throw new KDBizException("操作失败，此购物车有商品已被他人下单");
			}
		}
		
	}
	
	/**
	* 构造表头数据
	* @return: void
	*/
	private void buildHeaderData(DynamicObject order) {
		IDataModel model = this.getModel();
		order.set("modifier_id", model.getValue("modifier_id"));
		order.set("modifytime"   , model.getValue("modifytime"));
		order.set("requestdate", model.getValue("requestdate"));
		order.set("orderremark", model.getValue("orderremark"));
		
		// Only a new order gets statuses, channels, organisations, bill type and defaults. An edit
		// refreshes only the modifier, times, request date and remark, plus the promotion time and
		// extension fields below.
		if(this.isAddNew()) {
			order.set("creator_id", model.getValue("creator_id"));
			order.set("createtime"   , model.getValue("createtime"));
			
			String sourceApply = this.getSourceApp(this.getView());
			order.set("sourceapply", sourceApply);
			order.set("sourceplatform", "2");
			order.set("orderdate", model.getValue("orderdate"));
			order.set("billstatus", "A");
			order.set("confirmstatus", "A");
			order.set("signstatus", "A");	
			order.set("closestatus", "A");
			order.set("isvaletorder", "0");
			
			
			//订货渠道
			long orderChannelId = (Long)getF7PKValue("orderchannelid");
			DynamicObjectUtils.setDynamicObjectLPkValue(order, "orderchannelid", orderChannelId);
			// The customer and the rebate, business, price, balance and distribution channels all
			// come from the order channel.
			DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
			//售达方及各类渠道
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "customerid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "rebatechannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesschannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "pricechannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "balancechannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel"));
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "distributionchannelid", 
                                            DynamicObjectUtils.getPkValue(orderChannelDynObj, "dispatchchannel"));
                
                long distributionChannelId = order.getLong("distributionchannelid_id");
                // The distribution status is "1" only when the order channel gave a distribution
                // channel id above 0; otherwise it is "0".
                order.set("distributionstatus", distributionChannelId > 0L ? "1" : "0");
            
			
			//根据订货渠道与销售组织找到岗位信息
			List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(orderChannelDynObj, (Long)model.getValue("saleorgid_id"));
			if(!CommonUtils.isNull(channelSaleOrgInfoList)) {
				// Only the first match for the order channel and sale organisation supplies the
				// salesman and department.
				DynamicObject dynObj = channelSaleOrgInfoList.get(0);
				order.set("salerid_id", DynamicObjectUtils.getPkValue(dynObj, "saler"));
                order.set("departmentid_id", DynamicObjectUtils.getPkValue(dynObj, "department"));
			}
			
			// This must run after the department is set, because the region is looked up from it.
			// A region id of 0 leaves the region unset.
			this.initDefaultRegion(order);
			
			order.set("invoicetype", getValue("invoicetype"));
			Object invoeiceTakerObject = getF7PKValue("invoeicetakerid");
			if(null != invoeiceTakerObject) {
				DynamicObjectUtils.setDynamicObjectLPkValue(order, "invoeicetakerid", (Long)invoeiceTakerObject);
			}
			order.set("invoeicetakerid_id", getValue("invoeicetakerid_id"));
			order.set("invoicephone", getValue("invoicephone"));
			order.set("invoiceaddress", getValue("invoiceaddress"));
			
			DynamicObject[] newOrderArr = new DynamicObject[1];
			newOrderArr[0] = order;
			// Fills in the referenced objects for the id-only fields set so far. The organisation
			// fields below are set as full objects afterwards.
			BusinessDataServiceHelper.loadRefence(newOrderArr, order.getDynamicObjectType());
			
			//所属组织
			DynamicObject saleOrg = (DynamicObject)model.getValue("saleorgid");
			order.set("saleorgid", saleOrg);
			order.set("settleorgid", model.getValue("settleorgid"));
			order.set("settlecurrencyid", model.getValue("settlecurrencyid"));	
			order.set("salechannelid", model.getValue("salechannelid"));
			
			// 设置汇率表
			setExRateTable(saleOrg.getLong("id"), order);
			
			//供货商
			DynamicObject supplier = getF7Value("supplierid");
			//订单业务的单据类型
			long billTypeId = 0L;		
			// With no supplier, the bill type id stays 0.
			if(supplier != null) {
				long suplierId = supplier.getLong("id");
				order.set("supplierid", suplierId);
				String supplyrelation = supplier.getString("supplyrelation");
				order.set("supplyrelation", supplyrelation);
				//渠道中的订货单据类型
				
				DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
				billTypeId = orderChannel.getLong(String.join("_", "orderbilltype", "id"));
				
				//订单渠道没有指定购销单业务类型，则按照供货关系赋值单据类型
				if(billTypeId != 0L) {
					//订单渠道中的单据类型
					DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
					// With a channel bill type, customer owner "A" switches to 100004 only for a
					// supply-channel relation. Owner "B" switches to 100000 only for a
					// supply-organisation relation. Otherwise the channel's own type stays.
					if(billTypeParam != null) {
						String bbcCustomerOwenr =  billTypeParam.getString("customerowner");
						if(bbcCustomerOwenr.equalsIgnoreCase("A")) {
							if(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyrelation)) {
								billTypeId = 100004L;
							}
							
						}else if(bbcCustomerOwenr.equalsIgnoreCase("B")) {
							if(ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyrelation)) {
								billTypeId = 100000L;
							}
						}
					}
				}else {
					// Without a channel bill type, relation "A" gives 100000 and "B" gives 100004.
					// Any other relation keeps 0.
					if("A".equals(supplyrelation)) {
						billTypeId = 100000L;
					}else if("B".equals(supplyrelation)) {
						billTypeId = 100004L;
					}
				}
			}
			order.set(String.join("_", "billtypeid", "id"), billTypeId);
			//单据类型对应的业务类型
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
			// These defaults apply when no parameter is found for the bill type: business type 0,
			// empty trade type and account use model "A".
			long businessTypeId = 0L;
			String tradeType = "";
			String accountUseModel = "A";
			if(billTypeParam != null) {
				DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype") ;
				if(businesstype != null) {
					businessTypeId = businesstype.getLong("id");
				}
				tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
				accountUseModel = DynamicObjectUtils.getString(billTypeParam, "accountusemodel");
			}
			order.set("pursalemodel", tradeType);
			order.set("accountusemodel", accountUseModel);
			
			DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesstypeid", businessTypeId);
			order.set("istax", Boolean.TRUE);
			order.set("paytype", model.getValue("paytype"));
			order.set("paystatus", "A");
			order.set("changestatus", "A");
			order.set("version", 1);
			order.set("closestatus", "A");
			
			//送货方式
			if(model.getValue("vehicleid") != null){
				// A chosen vehicle also sets the delivery way to "B".
				order.set("vehicleid", model.getValue("vehicleid"));
				order.set("deliveryway", "B");
			}
			//订单渠道上的控制订单数量属性
			order.set("iscontrolorderqty", orderChannelDynObj.get("iscontrolorderqty"));
			//拣货状态
			order.set("pickingstatus", "A");
			
			order.set("rebateaccounttype", model.getValue("rebateaccounttype"));
		}
		else if(this.isEdit()) {
		}
		
		// This runs for both new and edited orders.
		order.set("promotionupatetime", model.getValue("promotionupatetime"));
		MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), order, this.getView().getEntityId(), "ocbsoc_saleorder");
	}
	
	private void initDefaultRegion(DynamicObject saleOrder) {
		long departmentId = DynamicObjectUtils.getPkValue(saleOrder, "departmentid");
		
		long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
		
		if(regionId != 0L) {
			saleOrder.set("regionid_id", regionId);
		}
	}
	
	/**
	 * 传入当前的view, 获取来源应用
	 * @return: java.lang.String
	 */
	private String getSourceApp(IFormView view) {
		// Recurses while the parent's entity id starts with "oc", so the source comes from the
		// outermost such form rather than the current one.
		IFormView parentView = view.getParentView();
		if(parentView != null 
				&& parentView.getEntityId() != null 
				&& parentView.getEntityId().startsWith("oc")) {
			return this.getSourceApp(parentView);
		}
		// For the form reached above, an entity id starting with "ocdma" gives source "2"; any
		// other gives "4".
		return view.getEntityId().startsWith("ocdma") ? "2" : "4";
	}

    
    private void setEntryReceiveAddress(DynamicObject entry) {
        DynamicObject receiveAddressDynObj = (DynamicObject)this.getF7Value("receiveaddressid");
        // With no receive address, the contact, phone and detail address become empty strings, and
        // the address id becomes null.
        entry.set("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"));
        entry.set("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"));
        entry.set("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"));
        entry.set("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"));
    }

    /**
     * 如果提交为最底层表单，则关闭该底层表单，弹出订单列表页。
     * 如果提交为中间层表单，则将提交行为加载到最底层表单
     */
    private void toOrderList(IFormView view) {
        // The walk stops at a null view or at a form outside "oc". The order list form ends it
        // without any action.
        if(view == null || view.getEntityId() == null || !view.getEntityId().startsWith("oc")) {
            return;
        }
        switch(view.getEntityId()) {
            case "ocdma_saleorder_list":
                return;
            case "ocdma_homeindex":
            case "ocdma_mallhomeindex":
                view.invokeOperation("saleorder");
                this.getView().sendFormAction(view);
                return;
            case "ocsaa_customerorder_add":
                view.invokeOperation("order");
                this.getView().sendFormAction(view);
                return;
            default:
                // Any other oc form closes the current view and pushes the action to this form.
                // The walk then goes on to its parent until it reaches a home, list or customer
                // order form, or leaves the oc forms.
                this.getView().close();
                this.getView().sendFormAction(view);
                this.toOrderList(view.getParentView());
                return;
        }
    }
    
    //弹出促销赠品选择框
    private void showPromotionPresentForm(List<DynamicObject> presentDynObjList, 
                                         boolean isFromBtn) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocdma_saleorder_gift");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("presentDynObjList", presentDynObjList);
        parameter.setCustomParam("amountprecision", this.getAmtPrecision());

        // The callback key tells the handler where the dialog came from: "present_select" when
        // opened from the button, "present_select_submit" otherwise.
        parameter.setCloseCallBack(new CloseCallBack(this, isFromBtn ? "present_select" : "present_select_submit"));
        this.getView().showForm(parameter);
    }
    
    private int getAmtPrecision() {
        // The precision defaults to 2 when no settlement currency is set.
        int amountPrecision = 2;
        DynamicObject settleCurrencyDynObj = (DynamicObject)this.getF7Value("settlecurrencyid");
        if(settleCurrencyDynObj != null) {
            amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
        }
        return amountPrecision;
    }
}
