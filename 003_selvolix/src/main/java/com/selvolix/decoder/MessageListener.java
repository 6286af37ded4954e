package com.selvolix.decoder;

import com.selvolix.utils.AsciiBuffer;
import com.selvolix.utils.BinaryReader;

import java.util.Map;

/**
 * This interface handles a callback for each message
 */
public interface MessageListener {

    /**
     * Callback for message type 4
     */
    public void onMessage4(AsciiBuffer fid17, byte fid18, int fid8726, int fid8675, int fid8831, int fid8832, AsciiBuffer fid8630, AsciiBuffer fid8690, AsciiBuffer fid8727, int fid8728, AsciiBuffer fid8512, AsciiBuffer fid8635, AsciiBuffer fid8642, AsciiBuffer fid8710, AsciiBuffer fid8731) ;
    /**
     * Callback for message type 3
     */
    public void onMessage3(AsciiBuffer fid17, byte[] fid17a, AsciiBuffer fid8530, AsciiBuffer fid8704, int fid8675, AsciiBuffer fid8512, int fid8671, int fid8431) ;
    /**
     * Callback for message type 5
     */
    public void onMessage5(AsciiBuffer fid17, byte[] fid17a, AsciiBuffer fid8530, byte fid8531, byte fid8532, byte fid8533, int fid8675, AsciiBuffer fid8512, AsciiBuffer fid8871, int fid8872, int fid8431) ;
    /**
     * Callback for message type 6
     */
    public void onMessage6(AsciiBuffer fid17, byte fid18, int fid8712, int fid8713) ;
    /**
     * Callback for message type 9
     */
    public void onMessage9(AsciiBuffer fid17, AsciiBuffer fid8517, AsciiBuffer fid8544, BinaryReader fid8545, int fid8513, AsciiBuffer fid8546) ;
    /**
     * Callback for message type 10
     */
    public void onMessage10(AsciiBuffer fid17, AsciiBuffer fid8517, AsciiBuffer fid8544, BinaryReader fid8545, int fid8513, byte fid8514, AsciiBuffer fid8547) ;
    /**
     * Callback for message type 11
     */
    public void onMessage11(AsciiBuffer fid17, AsciiBuffer fid17b, AsciiBuffer fid8530, AsciiBuffer fid8518, byte fid8519, byte fid8520, byte fid8521, AsciiBuffer fid8512, AsciiBuffer fid8522, int fid8675, int fid8523, byte fid8504, int fid8524, byte fid8525, byte fid8526, AsciiBuffer fid8527);
    /**
     * Callback for message type 12
     */
    public void onMessage12(AsciiBuffer fid1, int fid97);
    /**
     * Callback for message type 13
     */
    public void onMessage13(AsciiBuffer fid14, int[] fid8702, byte fid8504, byte fid8574, byte fid8699, int fid8700, int fid8653, byte fid8569, int fid8703, AsciiBuffer fid8563, int[] fid8573, int[] fid8635, AsciiBuffer fid8562) ;
    /**
     * Callback for message type 14
     */
    public void onMessage14(AsciiBuffer fid14, BinaryReader fid17, int[] fid8701, byte fid8504, byte fid8535, int fid8653, byte fid8569, AsciiBuffer fid8642, int fid8675, byte fid8515, int fid8673, double fid8705, AsciiBuffer fid8562, int[] fid8635, byte fid8575);
    /**
     * Callback for message type 23
     */
    public void onMessage23(byte fid8504, int fid8504a);
    /**
     * Callback for message type 21
     */
    public void onMessage21(AsciiBuffer fid37, byte fid8504, int fid8528, AsciiBuffer fid8529, AsciiBuffer fid8530, BinaryReader fid8533, byte fid8531, int fid8532, AsciiBuffer fid8534, AsciiBuffer fid8535, AsciiBuffer fid8536);
    /**
     * Callback for message type 22
     */
    public void onMessage22(int fid8686, AsciiBuffer fid8687, AsciiBuffer fid8688, byte fid8504, AsciiBuffer fid8689);
    /**
     * Callback for message type 19
     */
    public void onMessage19(AsciiBuffer fid17, AsciiBuffer fid7379, AsciiBuffer fid8530, int fid8576, int fid8677, BinaryReader fid8678, BinaryReader fid8679, BinaryReader fid8680, int fid83, AsciiBuffer fid6217, AsciiBuffer fid8627, AsciiBuffer fid8635);
    /**
     * Callback for message type 20
     */
    public void onMessage20(AsciiBuffer fid17, AsciiBuffer fid7380, AsciiBuffer fid8551, int fid8633, byte fid8504, AsciiBuffer fid8530, BinaryReader fid8630, int fid8635, BinaryReader fid8644, BinaryReader fid8622, BinaryReader fid8642, int fid7377);
    /**
     * Callback for message type 15
     */
    public void onMessage15(int fid8675, int fid8677, AsciiBuffer fid8679, AsciiBuffer fid8512, AsciiBuffer fid8575, AsciiBuffer fid8504, byte fid8669, byte fid8472, byte fid8466, byte fid8736, BinaryReader fid8678);
    /**
     * Callback for message type 18
     */
    public void onMessage18(AsciiBuffer fid17, AsciiBuffer fid8552, int fid8675, byte fid8504, int fid8950);
    /**
     * Callback for message type 24
     */
    public void onMessage24(AsciiBuffer fid1, int fid97) ;
    /**
     * Callback for message type 27
     */
    public void onMessage27(AsciiBuffer fid8990, AsciiBuffer fid7379, byte fid8719);
    /**
     * Callback for message type 29
     */
    public void onMessage29(AsciiBuffer fid8487, AsciiBuffer fid7379, byte fid8719, AsciiBuffer fid21);
    /**
     * Callback for message type 31
     */
    public void onMessage31(AsciiBuffer fid8487, AsciiBuffer fid7379, int fid8998, byte fid8719);
    /**
     * Callback for message type 33
     */
    public void onMessage33(AsciiBuffer fid8487, AsciiBuffer fid7379, int fid8998, byte fid8719);
    /**
     * Callback for message type 35
     */
    public void onMessage35(AsciiBuffer fid8487, AsciiBuffer fid7379, byte fid8719);
    /**
     * Callback for message type 37
     */
    public void onMessage37(AsciiBuffer fid8487, AsciiBuffer fid7379, byte fid8719);
    /**
     * Callback for message type 39
     */
    public void onMessage39(int fid8487, Map<String, String> fid21);
    /**
     * Callback for message type 41
     */
    public void onMessage41(int fid8487, Map<String, String> fid21) ;
    /**
     * Callback for message type 43
     */
    public void onMessage43(int fid8487, Map<String, String> fid21);
    /**
     * Callback for message type 45
     */
    public void onMessage45(int fid8487, Map<String, String> fid21) ;
    /**
     * Callback for message type 46
     */
    public void onMessage46(int fid8487, AsciiBuffer fid21, int[] fid8489_);
    /**
     * Callback for message type 51
     */
    public void onMessage51(int fid8987, int fid8988, AsciiBuffer fid8999, AsciiBuffer fid8813, AsciiBuffer fid8512, AsciiBuffer fid9001, AsciiBuffer fid9002, AsciiBuffer fid9003) ;
    /**
     * Callback for message type 53
     */
    public void onMessage53(int fid8493, AsciiBuffer fid9004, Map<String, String> fid21) ;
}
