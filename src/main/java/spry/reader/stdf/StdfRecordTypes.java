/*
 * Holds one row per STDF V4 record type: its name, its REC_TYP and REC_SUB as decimal strings, and
 * its space-separated field list. The static block parses each field list once, at class load,
 * into parallel name and type arrays. The lookups then map between a record id, its name and its
 * type/subtype pair. A record id is the row's position plus one, so FAR is 1 and DTR is 25. Every
 * lookup by id indexes with id - 1, so an id of 0 or above 25 throws
 * ArrayIndexOutOfBoundsException.
 */
package spry.reader.stdf;

/**
 * The STDF V4 record types, numbered from 1 in the order of the specification, with their fields.
 * A field is "name:TYPE"; an array field is "name:TYPE*count_field".
 */
public class StdfRecordTypes {
    /**
     * Each constant must equal its row's index in SPECS plus one; reordering the rows without
     * renumbering these makes every lookup by constant return another record's data.
     */
    public static final int FAR = 1, ATR = 2, MIR = 3, MRR = 4, PCR = 5, HBR = 6, SBR = 7, PMR = 8, PGR = 9,
            PLR = 10, RDR = 11, SDR = 12, WIR = 13, WRR = 14, WCR = 15, PIR = 16, PRR = 17, TSR = 18, PTR = 19,
            MPR = 20, FTR = 21, BPS = 22, EPS = 23, GDR = 24, DTR = 25;

    /**
     * The three leading strings are parsed with Short.parseShort on each lookup, so they must stay
     * plain decimal. In an array field the count names an earlier field of the same record, e.g.
     * PGR's pmr_indx:U2*indx_cnt holds indx_cnt values.
     */
    private static final String[][] SPECS = {
        {"FAR", "0", "10", "cpu_type:U1 stdf_ver:U1"},
        {"ATR", "0", "20", "mod_tim:U4 cmd_line:Cn"},
        {"MIR", "1", "10", "setup_t:U4 start_t:U4 stat_num:U1 mode_cod:C1 rtst_cod:C1 prot_cod:C1 burn_tim:U2"
                + " cmod_cod:C1 lot_id:Cn part_typ:Cn node_nam:Cn tstr_typ:Cn job_nam:Cn job_rev:Cn sblot_id:Cn"
                + " oper_nam:Cn exec_typ:Cn exec_ver:Cn test_cod:Cn tst_temp:Cn user_txt:Cn aux_file:Cn pkg_typ:Cn"
                + " famly_id:Cn date_cod:Cn facil_id:Cn floor_id:Cn proc_id:Cn oper_frq:Cn spec_nam:Cn spec_ver:Cn"
                + " flow_id:Cn setup_id:Cn dsgn_rev:Cn eng_id:Cn rom_cod:Cn serl_num:Cn supr_nam:Cn"},
        {"MRR", "1", "20", "finish_t:U4 disp_cod:C1 usr_desc:Cn exc_desc:Cn"},
        {"PCR", "1", "30", "head_num:U1 site_num:U1 part_cnt:U4 rtst_cnt:U4 abrt_cnt:U4 good_cnt:U4 func_cnt:U4"},
        {"HBR", "1", "40", "head_num:U1 site_num:U1 hbin_num:U2 hbin_cnt:U4 hbin_pf:C1 hbin_nam:Cn"},
        {"SBR", "1", "50", "head_num:U1 site_num:U1 sbin_num:U2 sbin_cnt:U4 sbin_pf:C1 sbin_nam:Cn"},
        {"PMR", "1", "60", "pmr_indx:U2 chan_typ:U2 chan_nam:Cn phy_nam:Cn log_nam:Cn head_num:U1 site_num:U1"},
        {"PGR", "1", "62", "grp_indx:U2 grp_nam:Cn indx_cnt:U2 pmr_indx:U2*indx_cnt"},
        {"PLR", "1", "63", "grp_cnt:U2 grp_indx:U2*grp_cnt grp_mode:U2*grp_cnt grp_radx:U1*grp_cnt"
                + " pgm_char:Cn*grp_cnt rtn_char:Cn*grp_cnt pgm_chal:Cn*grp_cnt rtn_chal:Cn*grp_cnt"},
        {"RDR", "1", "70", "num_bins:U2 rtst_bin:U2*num_bins"},
        {"SDR", "1", "80", "head_num:U1 site_grp:U1 site_cnt:U1 site_num:U1*site_cnt hand_typ:Cn hand_id:Cn"
                + " card_typ:Cn card_id:Cn load_typ:Cn load_id:Cn dib_typ:Cn dib_id:Cn cabl_typ:Cn cabl_id:Cn"
                + " cont_typ:Cn cont_id:Cn lasr_typ:Cn lasr_id:Cn extr_typ:Cn extr_id:Cn"},
        {"WIR", "2", "10", "head_num:U1 site_grp:U1 start_t:U4 wafer_id:Cn"},
        {"WRR", "2", "20", "head_num:U1 site_grp:U1 finish_t:U4 part_cnt:U4 rtst_cnt:U4 abrt_cnt:U4 good_cnt:U4"
                + " func_cnt:U4 wafer_id:Cn fabwf_id:Cn frame_id:Cn mask_id:Cn usr_desc:Cn exc_desc:Cn"},
        {"WCR", "2", "30", "wafr_siz:R4 die_ht:R4 die_wid:R4 wf_units:U1 wf_flat:C1 center_x:I2 center_y:I2"
                + " pos_x:C1 pos_y:C1"},
        {"PIR", "5", "10", "head_num:U1 site_num:U1"},
        {"PRR", "5", "20", "head_num:U1 site_num:U1 part_flg:B1 num_test:U2 hard_bin:U2 soft_bin:U2 x_coord:I2"
                + " y_coord:I2 test_t:U4 part_id:Cn part_txt:Cn part_fix:Bn"},
        {"TSR", "10", "30", "head_num:U1 site_num:U1 test_typ:C1 test_num:U4 exec_cnt:U4 fail_cnt:U4 alrm_cnt:U4"
                + " test_nam:Cn seq_name:Cn test_lbl:Cn opt_flag:B1 test_tim:R4 test_min:R4 test_max:R4"
                + " tst_sums:R4 tst_sqrs:R4"},
        {"PTR", "15", "10", "test_num:U4 head_num:U1 site_num:U1 test_flg:B1 parm_flg:B1 result:R4 test_txt:Cn"
                + " alarm_id:Cn opt_flag:B1 res_scal:I1 llm_scal:I1 hlm_scal:I1 lo_limit:R4 hi_limit:R4 units:Cn"
                + " c_resfmt:Cn c_llmfmt:Cn c_hlmfmt:Cn lo_spec:R4 hi_spec:R4"},
        {"MPR", "15", "15", "test_num:U4 head_num:U1 site_num:U1 test_flg:B1 parm_flg:B1 rtn_icnt:U2 rslt_cnt:U2"
                + " rtn_stat:N1*rtn_icnt rtn_rslt:R4*rslt_cnt test_txt:Cn alarm_id:Cn opt_flag:B1 res_scal:I1"
                + " llm_scal:I1 hlm_scal:I1 lo_limit:R4 hi_limit:R4 start_in:R4 incr_in:R4 rtn_indx:U2*rtn_icnt"
                + " units:Cn units_in:Cn c_resfmt:Cn c_llmfmt:Cn c_hlmfmt:Cn lo_spec:R4 hi_spec:R4"},
        {"FTR", "15", "20", "test_num:U4 head_num:U1 site_num:U1 test_flg:B1 opt_flag:B1 cycl_cnt:U4 rel_vadr:U4"
                + " rept_cnt:U4 num_fail:U4 xfail_ad:I4 yfail_ad:I4 vect_off:I2 rtn_icnt:U2 pgm_icnt:U2"
                + " rtn_indx:U2*rtn_icnt rtn_stat:N1*rtn_icnt pgm_indx:U2*pgm_icnt pgm_stat:N1*pgm_icnt fail_pin:Dn"
                + " vect_nam:Cn time_set:Cn op_code:Cn test_txt:Cn alarm_id:Cn prog_txt:Cn rslt_txt:Cn patg_num:U1"
                + " spin_map:Dn"},
        {"BPS", "20", "10", "seq_name:Cn"},
        {"EPS", "20", "20", ""},
        {"GDR", "50", "10", "fld_cnt:U2 gen_data:Vn*fld_cnt"},
        {"DTR", "50", "30", "text_dat:Cn"},
    };

    /**
     * NAMES[i] and TYPES[i] are parallel: field f of row i has its name in NAMES[i][f] and its
     * type in TYPES[i][f].
     */
    private static final String[][] NAMES = new String[SPECS.length][];
    private static final String[][] TYPES = new String[SPECS.length][];

    static {
        for (int i = 0; i < SPECS.length; i++) {
            // The empty-spec check matters for EPS: "".split(" ") yields one empty string, whose
            // indexOf(':') of -1 would make substring throw, failing class initialisation.
            String[] fields = SPECS[i][3].isEmpty() ? new String[0] : SPECS[i][3].split(" ");
            NAMES[i] = new String[fields.length];
            TYPES[i] = new String[fields.length];
            for (int f = 0; f < fields.length; f++) {
                // Splits at the first colon, so "pmr_indx:U2*indx_cnt" gives the name "pmr_indx"
                // and the type "U2*indx_cnt"; the count suffix stays in the type string.
                NAMES[i][f] = fields[f].substring(0, fields[f].indexOf(':'));
                TYPES[i][f] = fields[f].substring(fields[f].indexOf(':') + 1);
            }
        }
    }

    /**
     * @return the number of the record type, 0 if it is not an STDF V4 record
     */
    public static byte getId(short recTyp, short recSub) {
        // Linear scan over all rows, returning the first match; e.g. (15, 10) matches PTR in row
        // 18 and returns 19, while an unknown pair such as (99, 1) returns 0.
        for (int i = 0; i < SPECS.length; i++) {
            if (Short.parseShort(SPECS[i][1]) == recTyp && Short.parseShort(SPECS[i][2]) == recSub) {
                // The cast to byte cannot overflow because there are 25 rows.
                return (byte) (i + 1);
            }
        }
        return 0;
    }

    /**
     * @return the number of the record type with this name (e.g. "PTR"), 0 if none
     */
    public static int getId(String name) {
        // The match is exact and case-sensitive, so "ptr" or "PTR " returns 0.
        for (int i = 0; i < SPECS.length; i++) {
            if (SPECS[i][0].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Expects an id from 1 to 25; passing the 0 that getId returns for an unknown record throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getName(int id) {
        return SPECS[id - 1][0];
    }

    public static short getType(int id) {
        return Short.parseShort(SPECS[id - 1][1]);
    }

    public static short getSubType(int id) {
        return Short.parseShort(SPECS[id - 1][2]);
    }

    /**
     * Returns the array held in NAMES itself rather than a copy, so every caller shares it.
     */
    public static String[] getFieldNames(int id) {
        return NAMES[id - 1];
    }

    /**
     * Returns the shared TYPES row; array types keep their "*count_field" suffix.
     */
    public static String[] getFieldTypes(int id) {
        return TYPES[id - 1];
    }
}
