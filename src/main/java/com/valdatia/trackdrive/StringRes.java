package com.valdatia.trackdrive;

/**
 * Android string resource IDs. Each value is package 0x7f, then type 0x0d, then a 16-bit entry
 * index; for example 0x7f0d0006 is entry 6. Values must match the app's resource table. A changed
 * value resolves to a different string, or getString throws Resources.NotFoundException when no
 * entry exists. Constants are ordered by name, not by ID.
 */
public final class StringRes {
    public static final int string_A= 0x7f0d001b;
    public static final int string_A0= 0x7f0d0057;
    public static final int string_A1= 0x7f0d025b;
    public static final int string_B= 0x7f0d001c;
    public static final int string_B0= 0x7f0d0058;
    public static final int string_B1= 0x7f0d0262;
    public static final int string_C= 0x7f0d001d;
    public static final int string_C0= 0x7f0d005b;
    public static final int string_D= 0x7f0d001f;
    public static final int string_D0= 0x7f0d005c;
    public static final int string_E= 0x7f0d0020;
    public static final int string_E0= 0x7f0d005e;
    public static final int string_F= 0x7f0d0021;
    public static final int string_F0= 0x7f0d005f;
    public static final int string_G= 0x7f0d0022;
    public static final int string_G0= 0x7f0d0062;
    public static final int string_H= 0x7f0d0023;
    public static final int string_H0= 0x7f0d0063;
    public static final int string_I= 0x7f0d0025;
    public static final int string_I0= 0x7f0d0065;
    public static final int string_J= 0x7f0d0026;
    public static final int string_J0= 0x7f0d0069;
    public static final int string_K= 0x7f0d0027;
    public static final int string_K0= 0x7f0d0097;
    public static final int string_L= 0x7f0d0028;
    public static final int string_L0= 0x7f0d00d8;
    public static final int string_M= 0x7f0d0029;
    public static final int string_M0= 0x7f0d00ed;
    public static final int string_N= 0x7f0d002a;
    public static final int string_N0= 0x7f0d00ee;
    public static final int string_O= 0x7f0d002b;
    public static final int string_O0= 0x7f0d011a;
    public static final int string_P= 0x7f0d002c;
    public static final int string_P0= 0x7f0d011c;
    public static final int string_Q= 0x7f0d002d;
    public static final int string_Q0= 0x7f0d014d;
    public static final int string_R= 0x7f0d002e;
    public static final int string_R0= 0x7f0d016e;
    public static final int string_S= 0x7f0d002f;
    public static final int string_S0= 0x7f0d0171;
    public static final int string_T= 0x7f0d0030;
    public static final int string_T0= 0x7f0d0172;
    public static final int string_U= 0x7f0d0031;
    public static final int string_U0= 0x7f0d0173;
    public static final int string_V= 0x7f0d0032;
    public static final int string_V0= 0x7f0d017a;
    public static final int string_W= 0x7f0d0034;
    public static final int string_W0= 0x7f0d017b;
    public static final int string_X= 0x7f0d0035;
    public static final int string_X0= 0x7f0d017c;
    public static final int string_Y= 0x7f0d0036;
    public static final int string_Y0= 0x7f0d017d;
    public static final int string_Z= 0x7f0d0039;
    public static final int string_Z0= 0x7f0d0182;
    /**
     * The lowest entry index here is 0 (0x7f0d0000). Every ID is distinct, since two names with
     * one ID would resolve to the same text.
     */
    public static final int string_a= 0x7f0d0000;
    public static final int string_a0= 0x7f0d003a;
    public static final int string_a1= 0x7f0d0189;
    public static final int string_b= 0x7f0d0001;
    public static final int string_b0= 0x7f0d003b;
    public static final int string_b1= 0x7f0d019d;
    public static final int string_c= 0x7f0d0002;
    public static final int string_c0= 0x7f0d003c;
    public static final int string_c1= 0x7f0d01a2;
    public static final int string_d= 0x7f0d0004;
    public static final int string_d0= 0x7f0d003d;
    public static final int string_d1= 0x7f0d01ad;
    public static final int string_e= 0x7f0d0005;
    public static final int string_e0= 0x7f0d003e;
    public static final int string_e1= 0x7f0d01b0;
    /**
     * MainController.onTimeout passes this string to session.showMessage.
     */
    public static final int string_f= 0x7f0d0006;
    public static final int string_f0= 0x7f0d003f;
    public static final int string_f1= 0x7f0d01b1;
    public static final int string_g= 0x7f0d0007;
    public static final int string_g0= 0x7f0d0042;
    public static final int string_g1= 0x7f0d01bb;
    public static final int string_h= 0x7f0d0008;
    public static final int string_h0= 0x7f0d0043;
    public static final int string_h1= 0x7f0d01bc;
    public static final int string_i= 0x7f0d0009;
    public static final int string_i0= 0x7f0d0044;
    public static final int string_i1= 0x7f0d01c0;
    public static final int string_j= 0x7f0d000a;
    public static final int string_j0= 0x7f0d0045;
    public static final int string_j1= 0x7f0d01cf;
    public static final int string_k= 0x7f0d000b;
    public static final int string_k0= 0x7f0d0046;
    public static final int string_k1= 0x7f0d01d3;
    public static final int string_l= 0x7f0d000c;
    public static final int string_l0= 0x7f0d0047;
    public static final int string_l1= 0x7f0d01d5;
    public static final int string_m= 0x7f0d000d;
    public static final int string_m0= 0x7f0d0049;
    public static final int string_m1= 0x7f0d0208;
    public static final int string_n= 0x7f0d000e;
    public static final int string_n0= 0x7f0d004a;
    public static final int string_n1= 0x7f0d020c;
    public static final int string_o= 0x7f0d000f;
    public static final int string_o0= 0x7f0d004b;
    public static final int string_o1= 0x7f0d021d;
    public static final int string_p= 0x7f0d0010;
    public static final int string_p0= 0x7f0d004c;
    public static final int string_p1= 0x7f0d0224;
    public static final int string_q= 0x7f0d0011;
    public static final int string_q0= 0x7f0d004d;
    public static final int string_q1= 0x7f0d0225;
    public static final int string_r= 0x7f0d0012;
    public static final int string_r0= 0x7f0d004e;
    public static final int string_r1= 0x7f0d0226;
    public static final int string_s= 0x7f0d0013;
    public static final int string_s0= 0x7f0d004f;
    /**
     * MainController.onTimeout shows this in a dialog when the session is saved.
     */
    public static final int string_s1= 0x7f0d024b;
    public static final int string_t= 0x7f0d0014;
    public static final int string_t0= 0x7f0d0050;
    public static final int string_t1= 0x7f0d024d;
    public static final int string_u= 0x7f0d0015;
    public static final int string_u0= 0x7f0d0051;
    public static final int string_u1= 0x7f0d024f;
    public static final int string_v= 0x7f0d0016;
    public static final int string_v0= 0x7f0d0052;
    public static final int string_v1= 0x7f0d0250;
    public static final int string_w= 0x7f0d0017;
    public static final int string_w0= 0x7f0d0053;
    public static final int string_w1= 0x7f0d0253;
    public static final int string_x= 0x7f0d0018;
    public static final int string_x0= 0x7f0d0054;
    public static final int string_x1= 0x7f0d0257;
    public static final int string_y= 0x7f0d0019;
    public static final int string_y0= 0x7f0d0055;
    public static final int string_y1= 0x7f0d0259;
    public static final int string_z= 0x7f0d001a;
    public static final int string_z0= 0x7f0d0056;
    public static final int string_z1= 0x7f0d025a;
}
