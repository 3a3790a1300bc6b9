/*
 * Builds a default EMV terminal setup in one step. The constructor assigns fixed terminal,
 * merchant and transaction values and creates the two lists. It then calls initApps and initCapks,
 * which append two application entries and four public key entries. Every default is a literal, so
 * each new instance gets the same values in its own fresh lists.
 */
package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * EMV 默认配置类
 */
public class EMVConfigure {
    /**
     * Starts at 0, the same starting value that EMVParam uses for its mode.
     */
    private byte mode;
    private String country;
    private String bankCode;
    private String merchantId;
    private String terminalId;
    private byte pinCount;
    private String terminalCapabilities;
    private String aidPrefix;
    private byte txnType;
    private String countryCode;
    private String currencyCode;
    private byte txnFlag;
    private String pinPadSerial;
    private int transCount;
    private int lastError;
    private boolean debug;
    private List<EMVApp> apps;
    private List<EMVCapk> capks;
    
    public EMVConfigure() {
        mode = 0;
        debug = false;
        country = "China";
        bankCode = "0001";
        merchantId = "123456789012345";
        terminalId = "12345678";
        pinCount = 34;
        terminalCapabilities = "E0F8C8";
        aidPrefix = "F00000A001";
        // 2 is the same value as TransConstants.typeSale.
        txnType = (byte) 2;
        countryCode = "0156";
        currencyCode = "0156";
        txnFlag = (byte) 0;
        pinPadSerial = "88888888";
        transCount = 0;
        lastError = 0;
        // Both lists must exist before initApps and initCapks run, because those methods add to
        // them directly.
        apps = new ArrayList();
        capks = new ArrayList();
        initApps();
        initCapks();
    }
    
    /**
     * Appends two entries that are identical except for the last digit of the AID. Each gets
     * priority 14, floor limit 5, threshold 28, an empty TDOL and the same three action codes.
     */
    private void initApps() {
        // 初始化默认EMV应用列表
        EMVApp app1 = new EMVApp();
        app1.setPreName("");
        app1.setAid("A0000003330101");
        app1.setAsiFlag(EMVConstants.flagNone);
        app1.setSelectionFlag((byte) 0);
        app1.setPriority((byte) 14);
        app1.setTargetPercentage((byte) 32);
        app1.setMaxTargetPercentage((byte) 1);
        // floorLimit and floorLimitAmount are set separately here, and neither is computed from
        // the other.
        app1.setFloorLimit(5);
        app1.setThresholdValue(28);
        app1.setTacDefault("0010000000");
        app1.setTacDenial("FC78FCF8F0");
        app1.setTacOnline("FC78FCF8F0");
        app1.setFloorLimitAmount("000000123456");
        app1.setDdol("039F3704");
        // An empty string is stored rather than null, so the field always holds a value after
        // construction.
        app1.setTdol("");
        app1.setAppVersion("0020");
        apps.add(app1);
        
        EMVApp app2 = new EMVApp();
        app2.setPreName("");
        app2.setAid("A0000003330102");
        app2.setAsiFlag(EMVConstants.flagNone);
        app2.setSelectionFlag((byte) 0);
        app2.setPriority((byte) 14);
        app2.setTargetPercentage((byte) 32);
        app2.setMaxTargetPercentage((byte) 1);
        app2.setFloorLimit(5);
        app2.setThresholdValue(28);
        app2.setTacDefault("0010000000");
        app2.setTacDenial("FC78FCF8F0");
        app2.setTacOnline("FC78FCF8F0");
        app2.setFloorLimitAmount("000000123456");
        app2.setDdol("039F3704");
        app2.setTdol("");
        app2.setAppVersion("0020");
        apps.add(app2);
    }
    
    /**
     * Appends four keys that share one RID and the exponent "000003", with indices 1 to 4 in list
     * order. Only the modulus, expiration and checksum differ between them.
     */
    private void initCapks() {
        // 初始化默认公钥列表
        EMVCapk capk1 = new EMVCapk();
        capk1.setRid("A000000333");
        // The index is a byte, so the literal is cast. Within this list each entry has a different
        // index, while the RID is the same for all four.
        capk1.setIndex((byte) 1);
        capk1.setModulus("BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93B");
        capk1.setExponent("000003");
        capk1.setExpiration("091231");
        capk1.setChecksum("E881E390675D44C2DD81234DCE29C3F5AB2297A0");
        capks.add(capk1);
        
        EMVCapk capk2 = new EMVCapk();
        capk2.setRid("A000000333");
        capk2.setIndex((byte) 2);
        capk2.setModulus("A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57");
        capk2.setExponent("000003");
        capk2.setExpiration("141231");
        capk2.setChecksum("03BB335A8549A03B87AB089D006F60852E4B8060");
        capks.add(capk2);
        
        EMVCapk capk3 = new EMVCapk();
        capk3.setRid("A000000333");
        capk3.setIndex((byte) 3);
        capk3.setModulus("B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D");
        capk3.setExponent("000003");
        capk3.setExpiration("171231");
        capk3.setChecksum("87F0CD7C0E86F38F89A66F8C47071A8B88586F26");
        capks.add(capk3);
        
        EMVCapk capk4 = new EMVCapk();
        capk4.setRid("A000000333");
        capk4.setIndex((byte) 4);
        capk4.setModulus("BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1");
        capk4.setExponent("000003");
        capk4.setExpiration("171231");
        capk4.setChecksum("F527081CF371DD7E1FD4FA414A665036E0F5E6E5");
        capks.add(capk4);
    }
}
