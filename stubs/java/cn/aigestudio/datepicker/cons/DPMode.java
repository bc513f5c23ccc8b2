// Stand-in for aigestudio DatePicker's DPMode: SINGLE reports a date on tap, MULTIPLE collects dates until 确定.
package cn.aigestudio.datepicker.cons;

public enum DPMode {
	SINGLE, MULTIPLE
}
