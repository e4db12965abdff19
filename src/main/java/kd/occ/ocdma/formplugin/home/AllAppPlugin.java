/*
 * Acts as an app picker on a mobile form. Each listed control key is registered for clicks, and
 * clicking one hands that key back to the parent view and closes this view, so the parent decides
 * what to open.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 所有应用，列表点击之后，代码主动关闭
 *
 */
public class AllAppPlugin extends OcdmaFormMobPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This key list and the case labels in click must stay in step: a key registered but not
		// in the switch is clicked without closing, and a case not registered here never fires.
		addClickListeners(new String[] { "mall", "saleorder", "ordersign", "moneyincome", "returnorder", "mybalance",
				"deliveryconfirm", "deliveryserivce", "instockserivce", "outstockserivce", "salevolumebill",
				"channelsalerpt", "valetorderlist", "channelinvserivce", "transserivce" });
	}

	/**
	 * 1. 获取当前点击的字段 2. returnDatas 3. close
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		case "mall":
		case "saleorder":
		case "ordersign":
		case "moneyincome":
		case "returnorder":
		case "mybalance":
		case "deliveryconfirm":
		case "deliveryserivce":
		case "instockserivce":
		case "outstockserivce":
		case "salevolumebill":
		case "channelsalerpt":
		case "valetorderlist":
		case "channelinvserivce":
		case "transserivce":
			getView().returnDataToParent(key);
			getView().close();
		}
		// Runs for every click, even after the view was closed for a listed key.
		super.click(evt);
	}

}
