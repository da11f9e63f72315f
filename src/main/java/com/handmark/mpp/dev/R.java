package com.handmark.mpp.dev;

public final class R
{
	public static final class anim
	{
	    public static final int grow_from_bottom=2130968582;
	    public static final int shrink_from_bottom=2130968592;
	    public static final int alpha_out_fast=2130968579;
	    public static final int grow_from_topright_to_bottomleft=2130968587;
	    public static final int alpha_in_slow=2130968577;
	    public static final int slide_top_to_bottom2=2130968607;
	    public static final int shrink_from_bottomright_to_topleft=2130968594;
	    public static final int pump_bottom=2130968588;
	    public static final int grow_from_topleft_to_bottomright=2130968586;
	    public static final int slide_bottom_to_top2=2130968599;
	    public static final int slide_bottom_to_top=2130968598;
	    public static final int alpha_out=2130968578;
	    public static final int grow_from_top=2130968585;
	    public static final int shrink_from_topleft_to_bottomright=2130968596;
	    public static final int disappear=2130968581;
	    public static final int shrink_from_top=2130968595;
	    public static final int pump_top=2130968589;
	    public static final int shrink_from_bottomleft_to_topright=2130968593;
	    public static final int rail=2130968590;
	    public static final int alpha_in_fast=2130968576;
	    public static final int grow_from_bottomright_to_topleft=2130968584;
	    public static final int grow_from_bottomleft_to_topright=2130968583;
	    public static final int slide_top_to_bottom=2130968606;
	    public static final int shrink_from_topright_to_bottomleft=2130968597;
	}
	public static final class string 
	{
	    public static final int february=2131230759;
	    public static final int hourabv=2131230796;
	    public static final int search=2131230793;
	    public static final int sunday_abbr=2131230770;
	    public static final int minuteabv_fmt=2131230795;
	    public static final int weekago_fmt=2131230789;
	    public static final int dayabv_fmt=2131230777;
	    public static final int hourago_fmt=2131230785;
	    public static final int hourago=2131230784;
	    public static final int env_dev=2131230749;
	    public static final int pm=2131230757;
	    public static final int am=2131230756;
	    public static final int september=2131230766;
	    public static final int location_settings_disabled=2131230791;
	    public static final int saturday_abbr=2131230776;
	    public static final int networkunavailable=2131230755;
	    public static final int env_default=2131230750;
	    public static final int save_toast_remove=2131230754;
	    public static final int env_stage=2131230751;
	    public static final int weekago=2131230788;
	    public static final int october=2131230767;
	    public static final int env_prod=2131230747;
	    public static final int december=2131230769;
	    public static final int saved=2131230792;
	    public static final int minuteago=2131230782;
	    public static final int env_qa=2131230748;
	    public static final int hourabv_fmt=2131230779;
	    public static final int minuteabv=2131230794;
	    public static final int nameLong=2131230752;
	    public static final int tuesday_abbr=2131230772;
	    public static final int weekabv_fmt=2131230781;
	    public static final int friday_abbr=2131230775;
	    public static final int april=2131230761;
	    public static final int thursday_abbr=2131230774;
	    public static final int weekabv=2131230780;
	    public static final int may=2131230762;
	    public static final int wednesday_abbr=2131230773;
	    public static final int march=2131230760;
	    public static final int august=2131230765;
	    public static final int open_location_setttings=2131230790;
	    public static final int dayago=2131230786;
	    public static final int minuteago_fmt=2131230783;
	    public static final int save_toast=2131230753;
	    public static final int dayabv=2131230778;
	    public static final int june=2131230763;
	    public static final int july=2131230764;
	    public static final int january=2131230758;
	    public static final int november=2131230768;
	    public static final int monday_abbr=2131230771;
	    public static final int dayago_fmt=2131230787;
	}
	public static final class xml 
	{
	    public static final int properties=2131034112;
	}
}
