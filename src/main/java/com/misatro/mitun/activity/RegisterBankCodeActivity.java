/*
 * Collects a bank card number, holder name, ID number, issuing bank and address, checks them, and
 * submits the binding to a server over a raw socket. The bank name is picked from a dialog built
 * from the bankNames resource array, and the address comes back from AddressListActivity through
 * onActivityResult with request code 1. The card-number field reformats itself into groups of four
 * digits as the user types. On a valid submit, checkMsg fills the fields, and a pooled worker
 * thread sends them as one JSON line. It reports code 1 or -1 through handler, and handleMessage
 * either shows failure or returns a BankCard with RESULT_OK and closes.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.BankCard;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.view.NoDoubleClickListener;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class RegisterBankCodeActivity extends BaseActivity{
	
	/**
	 * Filled from the input fields by checkMsg just before submitting, and read again in
	 * handleMessage to build the returned BankCard.
	 */
	private String bankName;
	private String bankCode;
	private String userName;
	private String userNum;
	/**
	 * Stay null until an address is picked; checkMsg refuses to submit while any of the three is
	 * null.
	 */
	private String province, city, area;

	private TextView bar_title;
	private EditText bankET, userNameET, userNumET, bankCodeET, addressET;
	private Button bank_card_register;
	private AlertDialog bankListDialog;
	private String[] bankNames;
	
	private ProgressDialog proDialog;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_bank_card);
		setBarColor(getResources().getColor(R.color.orange));
		
		setView();
		
		init();
	}
	
	private void setView() {
		bar_title = (TextView) findViewById(R.id.include_action_title);
		bankET = (EditText) findViewById(R.id.bank_bank_name);
		userNameET = (EditText) findViewById(R.id.bank_card_name);
		userNumET = (EditText) findViewById(R.id.bank_card_user_code);
		bankCodeET = (EditText) findViewById(R.id.bank_card_code);
		addressET = (EditText) findViewById(R.id.bank_card_address);
		
		bankNames = getResources().getStringArray(R.array.bankNames);
		bar_title.setText("绑定银行卡");
		bankListDialog = new AlertDialog.Builder(this).setTitle("选择开户行:")
		.setItems(bankNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int postion) {
				// Bounds check on the picked row before indexing bankNames.
				if(postion<bankNames.length) {
					bankName = bankNames[postion];
					bankET.setText(bankName);
				}
			}
		}).create();
		
		bank_card_register = (Button) findViewById(R.id.bank_card_register);
		bank_card_register.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				// socketRegisterBankCode reads the fields that checkMsg has just assigned, so the
				// check must run first.
				if(checkMsg())
					socketRegisterBankCode(bankName, bankCode, userName, userNum, province, city, area);
			}
		});

		// 卡号每四位插入一个空格
		bankCodeET.addTextChangedListener(new TextWatcher() {
            int beforeTextLength = 0;
            int onTextLength = 0;
            boolean isChanged = false;

            int location = 0;// 记录光标的位置
            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberB = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextLength = s.length();
                buffer.append(s.toString());
                // Skips reformatting when the length did not change, when the text has 3
                // characters or fewer, or when this call comes from the watcher's own setText; in
                // that last case it also clears isChanged.
                if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Counts the spaces before the edit so afterTextChanged can tell how many
                // separators were added and move the cursor by that amount.
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ')
                        konggeNumberB++;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    location = bankCodeET.getSelectionEnd();
                    int index = 0;
                    // Strips every space so the separators can be rebuilt from the bare digits.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        // Positions 4, 9, 14… in the grouped string are separators. For example,
                        // "12345" becomes "1234 5": at index 4 a space is inserted, konggeNumberC
                        // becomes 1, and the loop ends at length 6.
                        if ((index % 5 == 4)) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // In the "12345" case, the cursor at 5 moves to 6 because one space was added
                    // and there were none before.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // setText fires this watcher again while isChanged is still true, so the
                    // nested onTextChanged clears the flag and returns, and the nested
                    // afterTextChanged does nothing.
                    bankCodeET.setText(str);
                    Editable etable = bankCodeET.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }
            }
        });
	}

	@Override
	protected void handleMessage(Message msg) {
		// Ignores results that arrive after the activity has started finishing; otherwise the
		// progress dialog is closed whatever the code.
		if(!isFinishing()) {
		if(proDialog!=null)
			proDialog.cancel();
		switch (msg.what) {
		case -1:
			showToast(this, "绑定失败!");
			break;
			
		// Builds the returned card from the space-free values that checkMsg stored. The address
		// and ID number are not included.
		case 1:
			Intent result = new Intent();
			BankCard card = new BankCard();
			card.setBankCardCode(bankCode);
			card.setBankCardName(userName);
			card.setBankName(bankName);
			result.putExtra("card", card);
			setResult(Activity.RESULT_OK, result);
			showToast(this, "绑定成功!");
			finish();
			break;
		}
		}
	}

	private void init() {
		// Must exist before any submit, since the worker thread posts its result through it.
		handler = new IncomingHandler(this);
	}
	
	public void doClick(View v) {
		switch (v.getId()) {
		// Opens the bank picker dialog; the choice is written into bankET.
		case R.id.bank_bank_name:
			bankListDialog.show();
			break;
			
		case R.id.bank_card_address:
			Intent intent = new Intent(RegisterBankCodeActivity.this, AddressListActivity.class);
			// Request code 1 is the one onActivityResult checks for before reading the address
			// extras.
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows a toast for the first failed rule and returns false. The rules, in order, are: all
	 * fields filled and an address chosen, card length 15–19, ID length 15 or 18, then the
	 * CheckTextUtil card and ID checks. Spaces are removed first, so the grouping separators do
	 * not count toward the card length.
	 */
	public boolean checkMsg() {
		boolean isRight = false;
		userName = userNameET.getText().toString().replace(" ", "");
		userNum = userNumET.getText().toString().replace(" ", "");
		bankCode = bankCodeET.getText().toString().replace(" ", "");
		bankName = bankET.getText().toString();
		if("".equals(userName.trim()) || "".equals(userNum.trim())
				|| "".equals(bankCode.trim()) || "".equals(bankName.trim()) || 
				(province == null || city == null || area == null)) {
			showToast(RegisterBankCodeActivity.this, "请将信息补充完整!");
		}
		else if(bankCode.length()<15 || bankCode.length()>19) {
			showToast(RegisterBankCodeActivity.this, "银行卡卡号长度应该为15位到19位!");
		}
		else if(!(userNum.length() == 15 || userNum.length() == 18)) {
			showToast(RegisterBankCodeActivity.this, "身份证号码长度应该为15位或18位!");
		}
		else if(!CheckTextUtil.checkBankCard(bankCode)) {
			showToast(RegisterBankCodeActivity.this, "请确认银行卡号是否正确!");
		}
		else if(!CheckTextUtil.IDCardValidate(userNum)) {
			showToast(RegisterBankCodeActivity.this, "请输入正确的身份证号码!");
		}
		else {
			isRight = true;
		}
		return isRight;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && Activity.RESULT_OK == resultCode) {
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			area = data.getStringExtra("area");
			// Shows "province-city", and adds "-area" only when area is not an empty string.
			addressET.setText(province + "-" + city + ("".equals(area)
					? "" : ("-" + area)));
		}
	}
	
	public void socketRegisterBankCode(final String bankName, final String bankCode, final String userName, 
			final String userNum, final String province, final String city, final String county) {
		// When there is no logged-in user or the pool has shut down, nothing happens: no dialog
		// appears and no message is sent.
		if(MainService.USER != null) {
			if(!MainService.mThreadPool.isShutdown()) {
				proDialog = ProgressDialog.show(this, "", "正在绑定....");
				MainService.mThreadPool.submit(new Runnable() {
					@Override
					public void run() {
						Socket socket = null;
						BufferedReader br = null;
						PrintWriter out = null;
						Intent intent = new Intent();
						try {
							// Connects to port 5288 on HttpConnUtil.SOCKET_HOST; the county
							// parameter carries the chosen area.
							socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
							// 构造读出输出流
							out = new PrintWriter(new BufferedWriter(
									new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
							br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							JSONObject obj = new JSONObject();
							obj.put("id", MainService.USER.getUid());
							obj.put("user_type", "addBankCardCode");
							obj.put("bankName", bankName);
							obj.put("bankCardCode", bankCode);
							obj.put("bankCardName", userName);
							obj.put("userCardNo", userNum);
							obj.put("s_province", province);
							obj.put("s_city", city);
							obj.put("s_county", county);
							// The request is one JSON line; println flushes it at once because the
							// writer was created with auto-flush.
							out.println(obj.toString());
							
							String rev = "", str = "";
							// Reads until the server closes its side, joining all lines into one
							// JSON text.
							while((str=br.readLine())!=null) {
								rev += str;
							}
							// Only a "result" of exactly 1 counts as success. Any other value,
							// unparsable JSON or any I/O error sends -1.
							if(1 == new JSONObject(rev).getInt("result")) {
								handler.sendEmptyMessage(1);
							}
							else {
								handler.sendEmptyMessage(-1);
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(-1);
							e.printStackTrace();
						} finally {
							// 断开连接
							if(out!=null) {
								try {
									out.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(br!=null) {
								try {
									br.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (socket != null) {
								try {
									socket.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						sendBroadcast(intent);
					}
				});
			}
		}
	}
}
