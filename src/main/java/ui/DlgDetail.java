/*
 * Shows a modal dialog for editing a device's heartbeat, login and encryption settings, with every
 * field filled from the Device when the dialog is built. Pressing OK runs a chain of three steps:
 * the OK handler, then setLogin, then setEncrypt. Each step copies its fields into the device and
 * goes straight to the next step when nothing changed. Otherwise it sends the matching device
 * command, whose callback either restores the old values and stops or continues. The last step
 * hides the dialog; the other buttons hide it without applying, or open the upgrade and script
 * parameter dialogs for the same device.
 */
package ui;

import iot.DevCmdCB;
import iot.Device;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DlgDetail extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JPanel contentPanel = new JPanel();
    private JTextField txtHeartBeatTime;
    private JTextField txtHeartBeatStr;
    /**
     * Shared with the caller and the callbacks. Edits are written into it before the device
     * confirms them and are rolled back on failure.
     */
    private Device device;
    private JTextField txtLoginLen;
    private JTextField txtLoginData;
    private JTextField txtHeartBeatLen;
    private JTextField txtKeyLen;
    private JTextField txtKeyData;
    
    /**
     * Expects non-null bounds and device, since both are read during construction.
     */
    public DlgDetail( Rectangle bounds, Device dev) {
        device = dev;
        setTitle("高级设置");
        setModal(true);
        // The default size must be set before updateBounds, which centers the dialog using its
        // current width and height.
        this.setBounds(100, 100, 534, 454);
        updateBounds(bounds);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // Positioning is absolute, so every panel and field below is placed by its own setBounds.
        contentPanel.setLayout(null);
        {
            JPanel panel = new JPanel();
            panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, 
                    null, null), "\u9AD8\u7EA7\u8BBE\u7F6E", TitledBorder.LEADING,
                    TitledBorder.TOP, null, new Color(0, 0, 0)));
            panel.setBounds(14, 13, 488, 274);
            contentPanel.add(panel);
            panel.setLayout(null);
            {
                JLabel label = new JLabel("\u5FC3\u8DF3\u65F6\u95F4\uFF1A");
                label.setBounds(14, 36, 87, 18);
                panel.add(label);
            }
            {
                txtHeartBeatTime = new JTextField();
                txtHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
                txtHeartBeatTime.setText("0");
                txtHeartBeatTime.setBounds(131, 33, 343, 24);
                panel.add(txtHeartBeatTime);
                txtHeartBeatTime.setColumns(10);
                // Each field's placeholder text is replaced with the device's current value, so
                // the dialog opens showing the device state.
                txtHeartBeatTime.setText(this.device.heartBeatTime+"");
            }
            {
                JLabel lblHeartBeatStr = new JLabel("\u5FC3\u8DF3\u6570\u636E\uFF1A");
                lblHeartBeatStr.setBounds(14, 104, 87, 18);
                panel.add(lblHeartBeatStr);
            }
            {
                txtHeartBeatStr = new JTextField();
                txtHeartBeatStr.setHorizontalAlignment(SwingConstants.RIGHT);
                txtHeartBeatStr.setColumns(10);
                txtHeartBeatStr.setBounds(131, 101, 343, 24);
                panel.add(txtHeartBeatStr);
                txtHeartBeatStr.setText(this.device.heartBeatStr);
            }
            
            JLabel lblLoginLen = new JLabel("\u6CE8\u518C\u5305\u957F\u5EA6\uFF1A");
            lblLoginLen.setBounds(14, 138, 103, 18);
            panel.add(lblLoginLen);
            
            txtLoginLen = new JTextField();
            txtLoginLen.setText("0");
            txtLoginLen.setHorizontalAlignment(SwingConstants.RIGHT);
            txtLoginLen.setColumns(10);
            txtLoginLen.setBounds(131, 135, 343, 24);
            panel.add(txtLoginLen);
            txtLoginLen.setText(this.device.loginLen+"");
            
            JLabel lblLoginData = new JLabel("\u6CE8\u518C\u6570\u636E\uFF1A");
            lblLoginData.setBounds(14, 172, 118, 18);
            panel.add(lblLoginData);
            
            txtLoginData = new JTextField();
            txtLoginData.setText(null);
            txtLoginData.setHorizontalAlignment(SwingConstants.RIGHT);
            txtLoginData.setColumns(10);
            txtLoginData.setBounds(131, 169, 343, 24);
            panel.add(txtLoginData);
            txtLoginData.setText(this.device.loginData);
            
            JLabel lblHeartBeatLen = new JLabel("\u5FC3\u8DF3\u957F\u5EA6\uFF1A");
            lblHeartBeatLen.setBounds(14, 70, 87, 18);
            panel.add(lblHeartBeatLen);
            
            txtHeartBeatLen = new JTextField();
            txtHeartBeatLen.setText(null);
            txtHeartBeatLen.setHorizontalAlignment(SwingConstants.RIGHT);
            txtHeartBeatLen.setColumns(10);
            txtHeartBeatLen.setBounds(131, 67, 343, 24);
            panel.add(txtHeartBeatLen);
            txtHeartBeatLen.setText(this.device.heartBeatLen+"");
            
            JLabel lblKeyLen = new JLabel("\u52A0\u5BC6\u5BC6\u94A5\u957F\u5EA6\uFF1A");
            lblKeyLen.setBounds(14, 206, 118, 18);
            panel.add(lblKeyLen);
            
            txtKeyLen = new JTextField();
            txtKeyLen.setText("0");
            txtKeyLen.setHorizontalAlignment(SwingConstants.RIGHT);
            txtKeyLen.setColumns(10);
            txtKeyLen.setBounds(131, 203, 343, 24);
            panel.add(txtKeyLen);
            txtKeyLen.setText(device.key_len+"");
            
            txtKeyData = new JTextField();
            txtKeyData.setText(null);
            txtKeyData.setHorizontalAlignment(SwingConstants.RIGHT);
            txtKeyData.setColumns(10);
            txtKeyData.setBounds(131, 237, 343, 24);
            panel.add(txtKeyData);
            txtKeyData.setText(device.key_str);
            
            JLabel lblKeyData = new JLabel("\u52A0\u5BC6\u5BC6\u94A5\uFF1A");
            lblKeyData.setBounds(14, 240, 118, 18);
            panel.add(lblKeyData);
        }
        {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(null);
            buttonPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
            buttonPanel.setBounds(14, 300, 488, 94);
            contentPanel.add(buttonPanel);
            {
                JButton btnOk = new JButton("确定");
                btnOk.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The old values are captured as finals so the callback can restore them
                        // if the device rejects the change.
                        final int heartBeatTime = device.heartBeatTime;
                        final int heartBeatLen = device.heartBeatLen;
                        final String heartBeatStr = device.heartBeatStr;
                        // Empty or non-numeric text makes parseInt throw and ends the handler
                        // before any heartbeat field changes.
                        int newTime = Integer.parseInt(txtHeartBeatTime.getText());
                        device.heartBeatLen = Integer.parseInt(txtHeartBeatLen.getText());
                        device.heartBeatTime = newTime;
                        device.heartBeatStr = txtHeartBeatStr.getText();
                        
                        // settings are applied in a chain: heartbeat, then login, then encryption
                        if(heartBeatTime == device.heartBeatTime &&
                                heartBeatLen == device.heartBeatLen &&
                                heartBeatStr.equals(device.heartBeatStr)){
                            // Unchanged heartbeat settings send no command and go straight to the
                            // login step.
                            setLogin();
                        }else
                        device.cmdSetHeartBeat(new DevCmdCB() {
                            public void cb(boolean state) {
                                if(state == false){
                                    device.heartBeatTime = heartBeatTime;
                                    device.heartBeatLen = heartBeatLen;
                                    device.heartBeatStr = heartBeatStr;
                                    txtHeartBeatStr.setText(device.heartBeatStr);
                                    txtHeartBeatLen.setText(device.heartBeatLen+"");
                                    txtHeartBeatTime.setText(device.heartBeatTime+"");
                                }else{
                                    setLogin();
                                }
                            }
                        });
                    }
                });
                btnOk.setBounds(337, 14, 113, 27);
                buttonPanel.add(btnOk);
            }
            {
                JButton btnClose = new JButton("关闭");
                btnClose.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Hides the dialog without applying anything; values applied by an earlier
                        // OK stay in the Device object.
                        setVisible(false);
                    }
                });
                btnClose.setBounds(337, 54, 113, 27);
                buttonPanel.add(btnClose);
            }
            JButton btnUpgrade = new JButton("设备升级");
            btnUpgrade.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opened with this dialog's current bounds and the same Device object.
                    Upgrade upgrade = new Upgrade(getBounds(), device);
                    upgrade.setVisible(true);
                }
            });
            btnUpgrade.setBounds(37, 13, 192, 27);
            buttonPanel.add(btnUpgrade);
            
            JButton btnScriptParams = new JButton("脚本参数管理");
            btnScriptParams.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DlgHisPara dlg = new DlgHisPara(getBounds(), device);
                    dlg.setVisible(true);
                }
            });
            btnScriptParams.setBounds(37, 54, 192, 27);
            buttonPanel.add(btnScriptParams);
        }
    }
    /**
     * Second step of the chain, reached only after the heartbeat step is unchanged or confirmed. A
     * non-numeric login length throws here, after the heartbeat settings have already been
     * applied.
     */
    private void setLogin(){
        final int loginLen = device.loginLen;
        final String loginData = device.loginData;
        device.loginLen = Integer.parseInt(txtLoginLen.getText());
        // Login data is compared untrimmed, so text that differs only in spaces counts as a
        // change.
        device.loginData = txtLoginData.getText();
        
        if(loginLen == device.loginLen &&
                loginData.equals(device.loginData)){
            setEncrypt();
        }else
        device.cmdSetLogin(new DevCmdCB() {
            public void cb(boolean state) {
                if(state == false){
                    device.loginLen = loginLen;
                    device.loginData = loginData;
                    txtLoginLen.setText(device.loginLen+"");
                    txtLoginData.setText(device.loginData);
                }else{
                    setEncrypt();
                }
            }
        });
    }
    
    /**
     * Last step of the chain. It hides the dialog only when the encryption settings are unchanged
     * or the device confirms them.
     */
    private void setEncrypt(){
        final int key_len = device.key_len;
        final String key_str = device.key_str;
        device.key_len = Integer.parseInt(txtKeyLen.getText());
        // The key is trimmed before comparing, so padding around an unchanged key sends no
        // command: " abc " matches a stored "abc".
        device.key_str = txtKeyData.getText().trim();
        
        if(key_len == device.key_len &&
                key_str.equals(device.key_str)){
            // Reached with no command sent when nothing changed, which also ends the chain started
            // by OK.
            setVisible(false);
        }else
        device.cmdSetEncrypt(new DevCmdCB() {
            public void cb(boolean state) {
                // A rejected key leaves the dialog open, with the old key length and text
                // restored.
                if(state == false){
                    device.key_len = key_len;
                    device.key_str = key_str;
                    txtKeyLen.setText(device.key_len+"");
                    txtKeyData.setText(device.key_str);
                }else{
                    setVisible(false);
                }
            }
        });
    }
    // centers this dialog over the given bounds, clamped to non-negative coordinates
    private void updateBounds(Rectangle bounds){
        Rectangle boundsNow = this.getBounds();
        // Example: parent bounds 0,0,800,600 give a center of 400,300, so the 534 by 454 dialog
        // goes to left 133 and top 73. A parent centered at 200,150 would give left -67, which is
        // clamped to 0.
        int centx = (int) bounds.getCenterX();
        int centy = (int) bounds.getCenterY();
        int width = (int) boundsNow.getWidth();
        int height = (int) boundsNow.getHeight();
        int left = (centx - (width/2))>0?(centx - (width/2)):0;
        int top = (centy - (height/2))>0?(centy - (height/2)):0;
        setBounds(left, top, width, height);
    }
}
