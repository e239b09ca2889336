/*
 * Caches two SKU/price records in Storage.mySKUs as a JSON array string and reads them back as an
 * Rx stream. load emits one two-element array when a value is stored and otherwise completes
 * empty. save returns a function that writes its input and passes it through unchanged, so it can
 * sit in a map step. Each Detail wraps one JSON object with "price" and "sku" string fields.
 */
package com.priredex.ui.rx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.priredex.common.utils.Storage;

import rx.Observable;
import rx.functions.Func1;

public class MySKUs {

    static public class Details {

        static public Observable<Detail[]> load() {

            Observable<Detail[]> result;

            if (Storage.mySKUs.isPresent()) {

                String res = Storage.mySKUs.get();

                // Parsing happens when load is called, not on subscription. Only indexes 0 and 1
                // are read, so a stored array shorter than two throws here and any extra entries
                // are ignored.
                JsonArray jsonArray = new JsonParser().parse(res).getAsJsonArray();
                Detail[] details = new Detail[] {
                        new Detail(jsonArray.get(0).getAsJsonObject()),
                        new Detail(jsonArray.get(1).getAsJsonObject()),
                };

                result = Observable.just(details);

            } else {
                result = Observable.empty();
            }

            return result;
        }

        /**
         * Only the first two elements are written, so the input must hold at least two; the same
         * array is returned for the next operator.
         */
        static public Func1<Detail[], Detail[]> save() {
            return new Func1<Detail[], Detail[]>() {
                @Override
                public Detail[] call(Detail[] details) {

                    JsonArray data = new JsonArray();
                    data.add(details[0].asJSON());
                    data.add(details[1].asJSON());

                    Storage.mySKUs.set(data.toString());
                    return details;
                }
            };
        }
    }

    static public class Detail {

        public final String price;
        public final String sku;
        private final JsonObject source;

        /**
         * The given object is kept as is, so asJSON returns the very instance that was parsed. A
         * missing "price" or "sku" key makes get return null and the getAsString call fail.
         */
        public Detail(JsonObject source) {
            this.source = source;
            this.price = this.source.get("price").getAsString();
            this.sku = this.source.get("sku").getAsString();
        }

        public Detail(String price, String sku) {
            this.price = price;
            this.sku = sku;
            this.source = new JsonObject();
            this.source.add("price", new JsonPrimitive(this.price));
            this.source.add("sku", new JsonPrimitive(this.sku));
        }

        public JsonObject asJSON() {
            return this.source;
        }
    }
}
