package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener  {


	/**
	 * Matched against each receivable row's receipt offset id in viewOrder. Only rows that match
	 * both this id and accountTypeId add to the balance deduction that is shown.
	 */
	private static final Long receiptOffsetId = 1026781252864431104l;
	private static final Long accountTypeId = 1027343189390260224l;


	/** 从购物车带入货品信息 */
	private void loadOrderFromCart() {
		// The parameter is written into supplierid and then read back as the referenced object.
		// Sale org, channels and supply relation are all copied from that object, so the parameter
		// must be an id the field can resolve.
		Object supplyRelationId = this.getParameter("supplyrelationid");
		this.setValue("supplierid", supplyRelationId);

		//供应权限数据
		DynamicObject supplyRelationAuth = (DynamicObject) this.getValue("supplierid");
		this.setValue("saleorgid", DynamicObjectUtils.getPkValue(supplyRelationAuth, "saleorg"));
		this.setValue("salechannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth, "salechannel"));
		this.setValue("orderchannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth, "orderchannel"));
		//供应关系
		this.setValue("supplyrelation", DynamicObjectUtils.getString(supplyRelationAuth, "supplyrelation"));
		this.setValue("uuid", getNewUuid());

		List<Long> cartIdList = getCartIdList();
		//获取购物车商品信息
		QFilter filter = new QFilter("id", "in", cartIdList);
		DynamicObjectCollection cartInfos = SaleOrderHelper.getCartData(filter);

		// If the cart is empty, the header fields stay set and no entry rows are added.
		if (null == cartInfos || cartInfos.isEmpty()) {
			return;
		}

		List<Long> itemIds = (List<Long>) cartInfos.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
		//查询组合商品信息
		DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
		int size = combineItemDynColl.size();
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
		if (!CommonUtils.isNull(combineItemDynColl)) {
			//按主商品进行分组
			combineItemDynMap = combineItemDynColl.stream().collect(java.util.stream.Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}
		// One global id is reserved per distinct combined parent item, in a single call. It is
		// skipped when there are no combinations.
		long[] genLongIds = new long[0];
		if (combineItemDynMap.size() > 0) {
			genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
		}
		int i = 0;
		//遍历购物车商品带入到商品分录里
		for (DynamicObject cart : cartInfos) {
			int rowIndex = getModel().createNewEntryRow("itementry");
			long itemId = cart.getLong("item");
			this.setValue("itemid", itemId, rowIndex);
			this.setValue("auxptyid", cart.getLong("auxpty"), rowIndex);
			this.setValue("qty", cart.getBigDecimal("qty"), rowIndex);
			this.setValue("auxqty", cart.getBigDecimal("auxqty"), rowIndex);
			this.setValue("auxunit", cart.getLong("auxunit"), rowIndex);

			this.setValue("cartid", cart.getLong("id"), rowIndex);
			//自己组装组合商品
			if (combineItemDynMap.containsKey(itemId)) {
				// The parent row gets its id before saving so that component rows can point to it
				// through combineparentid.
				long genLongId = genLongIds[i++];
				this.setValue("entryid", genLongId, rowIndex);
				// The id is written to both the entryid field and the row entity so the two agree.
				getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
				List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
				if(combineItemDynList==null){
					continue;
				}
				// The parent row carries the id of the first component as its combinationid.
				this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
				for(DynamicObject combineItem: combineItemDynList) {
					// Each component becomes its own entry row, linked to the parent by
					// combineparentid.
					int combineIndex = getModel().createNewEntryRow("itementry");
					this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
					this.setValue("itemid", combineItem.getLong("item"), combineIndex);
					this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
					// Component qty is cart qty times per-set qty. For example, 3 sets of a
					// combination holding 2 units gives 6.
					this.setValue("qty", cart.getBigDecimal("qty").multiply(combineItem.getBigDecimal("qty")), combineIndex);
					this.setValue("combineparentid", genLongId, combineIndex);
					this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
					this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
					this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
				}
			}
			// Only the row taken from the cart is passed to setItemAmount. Component rows are not.
			setItemAmount(rowIndex);
		}
	}

	/** 从已有订单带入货品信息 */
	private void loadOrderFromList() {
		// orderId must be passed as a Long, because unboxing a null would throw.
		long orderId = (Long) this.getParameter("orderId");
		DynamicObject order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder",
				new Object[]{orderId});
		this.setValue("saleorgid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "saleorgid"));
		this.setValue("salechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "salechannelid"));
		this.setValue("orderchannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "orderchannelid"));
		//交易关系
		this.setValue("supplierid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "supplierid"));
		//供应关系
		this.setValue("supplyrelation", order.getString("supplyrelation"));
		this.setValue("uuid", getNewUuid());

		//获取原单据数据
		List<DynamicObject> itemEntry = (List<DynamicObject>) order.getDynamicObjectCollection("itementry");
		//查询可销商品列表
		List<Object> marketItemId = getMarketItemIds();
		if (!itemEntry.isEmpty()) {
			// Rows with a non-zero combineparentid, or flagged ispresent, are dropped. Component
			// rows are rebuilt below from the current combination definitions.
			itemEntry.removeIf(r -> {
				return (r.getLong("combineparentid") != 0) || (r.getBoolean("ispresent"));
			});
			//过滤不在可销范围内的商品提示
			StringBuilder resultMsg = new StringBuilder();
			// Names of items outside the sellable list are joined with commas. The last comma is
			// trimmed before the tip is shown.
			for (DynamicObject item : itemEntry) {
				if (!marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"))) {
					resultMsg.append(item.getString("itemid.name")).append(",");
				}
			}
			if (resultMsg.length() > 0) {
				this.getView().showTipNotification(String.format("商品：%s不在可销范围，不能再次购买。", resultMsg.substring(0, resultMsg.length() - 1)));
				// These rows are removed only after the tip, so the user sees which items were
				// skipped.
				itemEntry.removeIf(r -> {
					return !marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid"));
				});
			}

			List<Long> itemIds = itemEntry.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")).collect(Collectors.toList());
			//查询组合商品信息
			DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
			int size = combineItemDynColl.size();
			Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
			if (!CommonUtils.isNull(combineItemDynColl)) {
				//按主商品进行分组
				combineItemDynMap = combineItemDynColl.stream().collect(java.util.stream.Collectors.groupingBy(obj -> obj.getLong("combitemid")));
			}
			long[] genLongIds = new long[0];
			if (combineItemDynMap.size() > 0) {
				genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
			}
			int i = 0;
			if (!itemEntry.isEmpty()) {
				//遍历原单商品带入到商品分录里
				for (DynamicObject item : itemEntry) {
					int rowIndex = getModel().createNewEntryRow("itementry");
					long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item,"itemid");
					this.setValue("itemid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"), rowIndex);
					this.setValue("auxptyid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
					// A reorder copies the approved quantities, not the originally ordered ones.
					this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
					this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
					this.setValue("auxunit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);

					//自己组装组合商品
					if (combineItemDynMap.containsKey(itemId)) {
						long genLongId = genLongIds[i++];
						getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
						List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
						if(combineItemDynList==null){
							continue;
						}
						this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
						for(DynamicObject combineItem: combineItemDynList) {
							int combineIndex = getModel().createNewEntryRow("itementry");
							this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
							this.setValue("itemid", combineItem.getLong("item"), combineIndex);
							this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
							// Component qty is approved qty times per-set qty.
							this.setValue("qty", item.getBigDecimal("approveqty").multiply(combineItem.getBigDecimal("qty")), combineIndex);
							this.setValue("combineparentid", genLongId, combineIndex);
							this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
							this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
							this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
						}
					}
				}
			}
		}
	}
	private List<Long> getCartIdList() {
		// A non-numeric or empty segment such as "1,,2" makes parseLong throw. A trailing comma is
		// harmless because split drops trailing empty strings.
		String[] cartIds = this.getParameter("cartids").toString().split(",");
		List<Long> cIdList = new ArrayList<>(cartIds.length);
		Arrays.asList(cartIds).stream().forEach(c -> {
			cIdList.add(Long.parseLong(c));
		});
		return cIdList;
	}

	private String getObjectPK(String key) {
		// Builds a key such as "exchangeratetable_id", so the reference can be set by id alone.
		return String.join("_", key, "id");
	}

	/**
	 * 销售组织所属结算组织
	 */
	public long getSettleOrg(long saleOrgId) {
		// Returns 0 when saleOrgId is 0 or when no company is found for the org.
		long settleorgid = 0;
		if (saleOrgId != 0) {
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, false, true);
			if (!CollectionUtils.isEmpty(map)) {
				settleorgid = Long.parseLong(map.get("id").toString());
			}
		}
		return settleorgid;
	}

	/**
	 * 根据结算组织，获取结算组织本位币，汇率，汇率表
	 */
	private void setExRateTable(long settleOrgId,DynamicObject data) {
		Date now = new Date();
		data.set("exratedate", now);
		// Defaults come first, so the bill keeps table 0, rate 1 and base currency 0 whenever no
		// accounting system or rate table is found.
		setDefaultExRate(data);
		if (settleOrgId != 0) {
			DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base", "id,exratetable,basecurrrency", new QFilter[]{new QFilter("baseacctorg", "=", settleOrgId)});
			if (!CommonUtils.isNull(accountingsys)) {
				// Only the first accounting system row is used.
				long exratetableId = accountingsys.get(0).getLong("exratetable");
				if (exratetableId > 0) {
					data.set(getObjectPK("exchangeratetable"), exratetableId);
					long basecurrencyId = accountingsys.get(0).getLong("basecurrrency");
					data.set(getObjectPK("basecurrencyid"), basecurrencyId);

					DynamicObject settleCurrency = data.getDynamicObject("settlecurrencyid");
					//获取汇率
					BigDecimal exchangeRate = BigDecimal.ONE;
					// With no settlement currency, the rate stays 1.
					if (settleCurrency != null) {
						exchangeRate = getExchangeRate(settleCurrency.getLong("id"), basecurrencyId, exratetableId, now);
					}
					data.set("exchangerate", exchangeRate);
				}
			}
		}
	}

	private void setDefaultExRate(DynamicObject data) {
		data.set(getObjectPK("exchangeratetable"), 0L);
		data.set("exchangerate", 1);
		data.set(getObjectPK("basecurrencyid"), 0L);
	}

	private BigDecimal getExchangeRate(long srcCurId,long targetCurId,long exRateTableId,Date date) {
		BigDecimal exchangeRate = BigDecimal.ZERO;
		//获取汇率
		if (srcCurId == targetCurId) {
			exchangeRate = BigDecimal.ONE;
		} else {
			exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
			// A missing, zero or negative rate falls back to 1, so conversion never zeroes amounts
			// or flips their sign.
			if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
				exchangeRate = BigDecimal.ONE;
			}
		}
		return exchangeRate;

	}

	/**
	 * 组装订单查看信息
	 */
	private void viewOrder() {
		long orderId = (Long) this.getParameter("orderId");
		this.getModel().setValue("id", Long.valueOf(orderId));
		DynamicObject order = this.getOrder();
		IDataModel model = this.getModel();
		model.setValue("billno", order.get("billno"));
		String billStatus = getBillStatus4View(order.get("billstatus"));
		String signStatus = getSignStatus4View(order.get("signstatus"));
		MobileControlUtils.LabelSetValue((Label) this.getControl("signstatus"), signStatus);
		MobileControlUtils.LabelSetValue((Label) this.getControl("billstatus"), billStatus);
		model.setValue("orderdate", order.get("orderdate"));
		model.setValue("supplierid", order.get("supplierid"));
		model.setValue("orderchannelid", order.get("orderchannelid"));
		model.setValue("balancechannelid", order.get("balancechannelid"));
		model.setValue("pricechannelid", order.get("pricechannelid"));
		model.setValue("settlecurrencyid", order.get("settlecurrencyid"));
		model.setValue("billtypeid", order.get("billtypeid"));
		//结算汇率
		model.setValue("exchangerate", order.get("exchangerate"));
		// 订单折扣
		model.setValue("sumdiscountamount", order.get("sumdiscountamount"));
		// 订单应收金额
		model.setValue("orderamount", order.get("sumreceivableamount"));
		// payamount shows the unreceived sum, while orderamount shows the receivable sum.
		model.setValue("payamount", order.get("sumunrecamount"));
		// 可用余额抵扣
		DynamicObjectCollection recEntryEntity = order.getDynamicObjectCollection("recentryentity");
		BigDecimal incdeduction = BigDecimal.ZERO;
		if (recEntryEntity != null && recEntryEntity.size() > 0) {
			for (DynamicObject entry : recEntryEntity) {
				DynamicObject receiptOffsetDynObj = entry.getDynamicObject("receiptoffsetid");
				DynamicObject accountTypeDynObj = entry.getDynamicObject("accounttypeid");
				if(receiptOffsetDynObj!=null && accountTypeDynObj!=null && receiptOffsetDynObj.getLong("id")==receiptOffsetId && accountTypeDynObj.getLong("id")==accountTypeId) {
					incdeduction = incdeduction.add(entry.getBigDecimal("usedamount"));
				}
			}
		}
		// The deduction panel is shown only for a positive total. Otherwise it is hidden.
		if (incdeduction.compareTo(BigDecimal.ZERO) > 0) {
			model.setValue("incdeduction", incdeduction);
			setVisible(new String[]{"flexpanelapinc"});
		}else{
			setDisVisible(new String[]{"flexpanelapinc"});
		}
		model.setValue("auditor", order.get("auditor"));
		model.setValue("auditdate", order.get("auditdate"));
		// 摘要
		model.setValue("orderremark", order.get("orderremark"));
		model.setValue("vehicleid", order.get("vehicleid"));
		this.setValue("invoicetype", order.get("invoicetype"));
		this.setValue("invoeicetakerid", order.get("invoeicetakerid"));
		this.setValue("invoicephone", order.get("invoicephone"));
		this.setValue("invoiceaddress", order.get("invoiceaddress"));
		DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
		// 明细赋值
		if ((itemEntry != null) && !itemEntry.isEmpty()) {
			// Rows are created in one batch, and rowIndexes[i] is the row for source entry i.
			int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
			// The count includes component rows, because every source row is copied.
			model.setValue("entrycount", Integer.valueOf(itemEntry.size()));
			for (int i = 0; i < itemEntry.size(); i++) {
				DynamicObject item = (DynamicObject) itemEntry.get(i);
				int rowIndex = rowIndexes[i];
				this.setValue("itemid", item.get("itemid"), rowIndex);
				this.setValue("materialid", item.get("materialid"), rowIndex);
				this.setValue("auxptyid", item.get("auxptyid"), rowIndex);
				this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
				this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
				this.setValue("unit", item.get("unit"), rowIndex);
				this.setValue("auxunit", item.get("assistunitid"), rowIndex);
				this.setValue("price", item.getBigDecimal("price"), rowIndex);
				this.setValue("combinationid", item.get("combinationid"), rowIndex);
				this.setValue("combineparentid", item.get("combineparentid"), rowIndex);
				this.setValue("actualtaxprice", item.getBigDecimal("actualtaxprice"), rowIndex);
				this.setValue("taxamount", item.get("taxamount"), rowIndex);
				// The thumbnail is read from the item reference resolved after itemid has been set
				// on this row.
				DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);
				if (itemDynObj != null) {
					this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
				}
			}
		}
		Map<String, BigDecimal> totalMap = this.calcTotalQty();
		BigDecimal totalQty = totalMap.get("qty");
		BigDecimal totalAuxQty = totalMap.get("auxqty");
		// Trailing zeros are stripped and plain notation is kept. For example, 5.000 shows as "5"
		// and 1E+1 shows as "10".
		model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// totalauxqty is written only when the form's data type declares that property.
		if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {
			model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());
		}
	}

	/**
	 * 单据状态返回中文数据 BillStatus:订单状态 A-暂存 B-已提交 C-已审核 D-部分发货 E-已发货 F-已完成 P-预提交
	 */
	private String getBillStatus4View(Object v) {
		// A null status gives the text "null". An unlisted code gives an empty string.
		String billStatus = "";
		if (v == null) {
			return "null";
		}
		switch (v.toString()) {
			case "A":
				billStatus = "暂存";
				break;
			case "B":
				billStatus = "已提交";
				break;
				case "C":
					billStatus = "已审核";
					break;
				case "D":
					billStatus = "部分发货";
					break;
				case "E":
					billStatus = "已发货";
					break;
				case "F":
					billStatus = "已完成";
					break;
				case "P":
					billStatus = "预提交";
					break;
			default:
				break;
		}
		return billStatus;
	}

	/**
	 * 签收状态 SignStatus:签收状态 A-未发货 B-待签收 C-部分签收 D-签收完成
	 */
	private String getSignStatus4View(Object v) {
		// A null status gives the text "null". An unlisted code gives an empty string.
		String signStatus = "";
		if (v == null) {
			return "null";
		}
		switch (v.toString()) {
			case "A":
				signStatus = "未发货";
				break;
			case "B":
				signStatus = "待签收";
				break;
			case "C":
				signStatus = "部分签收";
				break;
			case "D":
				signStatus = "签收完成";
				break;
			default:
				break;
		}
		return signStatus;
	}

}
