/*
 * Holds one visit report together with its location, answers, item quantities, documents and
 * orders as public fields, with nested types for those entries. The nested classes are non-static
 * inner classes, so each instance needs an enclosing SentVisitAndLoc object. FullProductItem is
 * the one nested class that calculates anything: from an OrderLine it works out the discounted
 * unit price and the net and gross line totals. It does this with BigDecimal and two-decimal
 * half-up rounding, and stores the results as floats.
 */
package com.lorlavio.sfa.datadefs;

import java.math.BigDecimal;

public class SentVisitAndLoc {

    //PROP

    public int user_id;
    public String session_id;

    public int id_loc;
    /**
     * Integer rather than int, so this field and the two print counts below can hold null, while
     * the int ids read 0 when never set.
     */
    public Integer id_project_pattern;
    public int id_proj;
    public int id_loc_cat;
    public int id_loc_type;

    public String name;
    public String zipcode;
    public String city;
    public String street;
    public String street_no;
    public String flat_no;

    public String contact_person;
    public String phone;
    public String email;
    public String description;
    public String note;

    public String taxno;
    public Integer wz_gratis_print_count;
    public Integer wz_pos_print_count;

    public String cl_loc_no;
    public int id_province;
    public int id_subprovince;
    public int id_region;
    public int id_subregion;

    public SimpleAnswer[] loc_answers;

    public int id_report;
    public String uuid;
    /**
     * The start and the end of the report each have a parallel set of date, hour text, timestamp,
     * latitude, longitude, accuracy and _from_gps fields.
     */
    public int report_start_date;
    public String report_start_hour;
    public long report_start_timestamp;
    public double report_start_lat;
    public double report_start_lon;
    public float report_start_acc;
    public int report_start_from_gps;
    public int report_end_date;
    public String report_end_hour;
    public long report_end_timestamp;
    public double report_end_lat;
    public double report_end_lon;
    public float report_end_acc;
    public int report_end_from_gps;
    public int no_gps_msg;
    public int report_status;
    public int report_creat_date;
    public int report_edit_date;
    public int report_visit_date;

    public int id_network;
    public int id_city;

    public String inv_name;
    public String inv_zipcode;
    public int inv_city;
    public String inv_city_name;
    public String inv_street;
    public String inv_street_no;
    public String inv_flat_no;

    public SimpleAnswer[] qstnr_answers;

    public SimpleItemAnswer[] pos_answers;

    public SimpleItemAnswer[] grat_answers;
    public SimpleItemAnswer[] prod_answers;

    public ItemWithQty[] products;
    public ItemWithQty[] products_avail;
    public ItemWithQty[] poses;
    public ItemWithQty[] gratises;

    public String wz_pos_no_full;
    public String wz_gratis_no_full;

    public DocumentSimple[] documents;
    public DocumentSimple[] deleted_documents;

    public SimpleOrder[] orders;


    //METH

    public SimpleAnswer getSimpleAnswer(int qid, int t, String answ) {
        // Built through this instance because SimpleAnswer is a non-static inner class and cannot
        // be created without an enclosing object; getSimpleItemAnswer below works the same way.
        return new SimpleAnswer(qid, t, answ);
    }

    public SimpleItemAnswer getSimpleItemAnswer(int qid, int iid, int t, String answ) {
        return new SimpleItemAnswer(qid, iid, t, answ);
    }


    //CLASS

    public class SimpleItemAnswer extends SimpleAnswer {

        public int iid;

        /**
         * Hands qid, t and answ to SimpleAnswer first, as Java requires, then adds iid.
         */
        public SimpleItemAnswer(int qid, int iid, int t, String answ) {
            super(qid, t, answ);
            this.iid = iid;
        }
    }

    public class SimpleAnswer {

        public int qid;
        public int t;
        public String answ;

        public SimpleAnswer(int qid, int t, String answ) {
            this.qid = qid;
            this.t = t;
            this.answ = answ;
        }
    }

    public class ItemWithQty {

        public int id;
        public int qty;

        public ItemWithQty(int id, int qty) {

            this.id = id;
            this.qty = qty;
        }
    }

    public class SimpleOrder {

        public int id_order;
        public int id_distrib;
        public boolean email;
        public String notes;
        public String contact_person;
        public String[] shops;
        public boolean shop_email;
        public String delivery_date;

        /**
         * The constructor does not set this array, so it stays null until assigned.
         */
        public FullProductItem fullProductItems[];
        public float gross_amount, net_amount;

        public SimpleOrder(int id_order, int id_distrib, boolean email, String notes, String contact_person,
                           String[] shops, boolean shop_email, String delivery_date) {

            this.id_order = id_order;
            this.id_distrib = id_distrib;
            this.email = email;
            this.notes = notes;
            this.contact_person = contact_person;
            this.shops = shops;
            this.shop_email = shop_email;
            this.delivery_date = delivery_date;
            // Both totals start at 0, and nothing in this class sums fullProductItems into them.
            this.gross_amount = 0f;
            this.net_amount = 0f;
        }
    }

    /**
     * Copies ids, names, unit, quantity and discount from the OrderLine, then derives the
     * discounted unit price and the net and gross totals for the whole line.
     */
    public class FullProductItem {

        public int product_id;
        public String product_name;
        public String unit_name;
        public int unit_id;
        public int qty;
        public int discount;
        public float vat_rate;
        public float base_price;
        public float discount_price;
        public float netto_base;
        public float netto_discount;
        public float brutto_base;
        public float brutto_discount;


        /**
         * Worked example: price 20, discount 10, tax 23, qty 3 gives discount_price 18.00, netto
         * 60 and 54, brutto 73.80 and 66.42.
         */
        public FullProductItem(OrderLine orderLine) {

            product_id = orderLine.productId;
            product_name = orderLine.name;
            unit_name = orderLine.unit;
            unit_id = orderLine.unitId;
            qty = orderLine.qty;
            discount = orderLine.discountInt;

            // Turns the whole-number percent into a fraction, so 10 becomes 0.1f; the cast before
            // dividing avoids integer division, which would give 0.
            float discountFloat = (float)orderLine.discountInt/100;

            // procent vat

            vat_rate =  orderLine.tax;

            BigDecimal vatPercent = new BigDecimal(vat_rate);
            BigDecimal hundred = new BigDecimal(100);
            // Dividing by 100 always gives a terminating decimal, so divide without a scale cannot
            // throw here; 23 gives 0.23.
            BigDecimal rate = vatPercent.divide(hundred); // np 0.23

            BigDecimal whole = new BigDecimal(1);

            // Gross multiplier is 1 + rate, so 1.23 for 23 percent.
            BigDecimal multiplier = rate.add(whole); // mulitiplier

            base_price = orderLine.orginalPrice;

            BigDecimal base = new BigDecimal(base_price);
            BigDecimal discountBD = new BigDecimal(discountFloat);

            // Discounted unit price is base minus base × discount. new BigDecimal(float) keeps the
            // float's binary value, so 0.1f is slightly above 0.1 and a base of 20 gives about
            // 17.99999997, which the rounding on the next line turns into 18.00.
            BigDecimal tempbase = base.subtract( base.multiply(discountBD) );
            discount_price = tempbase.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();


            // The undiscounted total multiplies the raw float price by qty with no rounding. The
            // discounted total multiplies the already rounded unit price, so rounding happens per
            // unit rather than per line.
            netto_base = orderLine.orginalPrice * qty;
            netto_discount = tempbase.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() * qty;

            // Exact float comparison, so any nonzero rate, however small, takes the multiplier
            // branch.
            if (vat_rate == 0f){

                brutto_base = netto_base; // netto = brutto
                brutto_discount = netto_discount;
            }else{

                BigDecimal nettoBaseBD = new BigDecimal(netto_base);
                BigDecimal nettoDiscountBD = new BigDecimal(netto_discount);

                // Gross is net × multiplier rounded to two places, so 60 × 1.23 = 73.80 and 54 ×
                // 1.23 = 66.42.
                brutto_base = nettoBaseBD.multiply(multiplier).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                brutto_discount = nettoDiscountBD.multiply(multiplier).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            }


        }
    }


}
