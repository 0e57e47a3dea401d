/*
 * Supplies cat breed choices to a paged Select2 search from a fixed id-to-label table. The
 * constructor copies the table's entries into a per-instance list ordered by label.
 * provideMatchingOptions walks that list, keeps the entries whose label matches the context's
 * search pattern and hands them to the inherited paginate, which cuts them down to the requested
 * page. findOptionValue and validateOption skip the list and turn a stored id straight into an
 * id/label pair from the table.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.I18nKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatBreedOptions extends OptionProvider {
    /**
     * Keys are numeric strings used as option ids and values are display labels. Ids are compared
     * exactly, so "07" does not find "7". The map's iteration order is unspecified, which is why a
     * sorted copy is kept.
     */
    private static final Map<String,String> catBreeds = new HashMap<String,String>() {{
        put("1", "Aegean");
        put("2", "American Curl");
        put("3", "American Bobtail");
        put("4", "American Shorthair");
        put("5", "American Wirehair");
        put("6", "Arabian Mau");
        put("7", "Australian Mist");
        put("8", "Asian");
        put("9", "Great Britain");
        put("10", "Asian Semi-longhair");
        put("11", "Balinese");
        put("12", "Bambino");
        put("13", "Bengal");
        put("14", "Birman");
        put("15", "Bombay");
        put("16", "Brazilian Shorthair");
        put("17", "British Semi-longhair");
        put("18", "British Shorthair");
        put("19", "British Longhair");
        put("20", "Burmese");
        put("21", "Burmilla");
        put("22", "California Spangled");
        put("23", "Chantilly-Tiffany");
        put("24", "Chartreux");
        put("25", "Chausie");
        put("26", "Cheetoh");
        put("27", "Colorpoint Shorthair");
        put("28", "Cornish Rex");
        put("29", "Cymric);");
        put("30", "Cyprus");
        put("31", "Devon Rex");
        put("32", "Donskoy);");
        put("33", "Dragon Li");
        put("34", "Dwarf cat);");
        put("35", "Egyptian Mau");
        put("36", "European Shorthair");
        put("37", "Exotic Shorthair");
        put("38", "FoldEx Cat (Official Breed - CCA/AFC)[1]");
        put("39", "German Rex");
        put("40", "Havana Brown");
        put("41", "Highlander");
        put("42", "Himalayan);");
        put("43", "Japanese Bobtail");
        put("44", "Javanese");
        put("45", "Kurilian Bobtail");
        put("46", "Khao Manee");
        put("47", "Korat");
        put("48", "Korean Bobtail");
        put("49", "Korn Ja");
        put("50", "Kurilian Bobtail);");
        put("50", "Japan");
        put("51", "LaPerm");
        put("52", "Lykoi");
        put("53", "Maine Coon");
        put("54", "Manx");
        put("55", "Mekong Bobtail");
        put("56", "Minskin");
        put("57", "Munchkin");
        put("58", "Nebelung");
        put("59", "Napoleon");
        put("60", "Norwegian Forest Cat");
        put("61", "Ocicat");
        put("62", "Ojos Azules");
        put("63", "Oregon Rex");
        put("64", "Oriental Bicolor");
        put("65", "Oriental Shorthair");
        put("66", "Oriental Longhair");
        put("67", "PerFold Cat (Experimental Breed - WCF)");
        put("68", "Persian (Modern Persian Cat)");
        put("69", "Persian (Traditional Persian Cat)");
        put("70", "Peterbald");
        put("71", "Pixie-bob");
        put("72", "Raas");
        put("73", "Ragamuffin");
        put("74", "Ragdoll");
        put("75", "Russian Blue");
        put("76", "Russian White, Black and Tabby");
        put("77", "Sam Sawet");
        put("78", "Savannah");
        put("79", "Scottish Fold");
        put("80", "Selkirk Rex");
        put("81", "Serengeti");
        put("82", "Serrade petit");
        put("83", "Siamese");
        put("84", "Siberian");
        put("85", "Singapura");
        put("86", "Snowshoe");
        put("87", "Sokoke");
        put("88", "Somali");
        put("89", "Sphynx");
        put("90", "Thai");
        put("91", "Tonkinese");
        put("92", "Toyger");
        put("93", "Turkish Angora");
        put("94", "Turkish Van");
        put("95", "Great Britain");
        put("96", "Ukrainian Levkoy");
        put("97", "York Chocolate");
    }};

    /**
     * Filled and sorted once in the constructor and only read afterwards, so repeated searches
     * return options in the same order.
     */
    private List<Map.Entry<String,String>> sortedEntries = new ArrayList<Map.Entry<String,String>>();

    public CatBreedOptions() {
        sortedEntries.addAll(catBreeds.entrySet());
        // String.compareTo orders by UTF-16 code, so uppercase sorts before lowercase and
        // "American Bobtail" comes before "American Curl". Collections.sort is stable, so equal
        // labels keep their relative HashMap order.
        Collections.sort(sortedEntries, new EntryValueComparator());
    }

    public I18nKey getLabelKey() {
        return new I18nKey("Cat Breed");
    }

    /**
     * Scans the whole list rather than stopping after one page, because paginate needs the full
     * match count to set the context's matched total and the moreAvailable flag. A null pattern
     * matches every breed, so then all entries are kept.
     */
    public MatchingOptions provideMatchingOptions(SearchContext searchContext) {
        MatchingOptions matchingOptions = new MatchingOptions();

        for (Map.Entry<String,String> entry : sortedEntries)
        {
            if (matchesSearchTerm(entry.getValue(), searchContext.getPattern())) {
                matchingOptions.addOption(toTransport(entry.getKey(), entry.getValue()));
            }
        }

        // Must run after every match is added, since it takes this list's size as the provider's
        // total match count.
        paginate(matchingOptions, searchContext);
        return matchingOptions;
    }

    /**
     * The result depends only on the id; any id absent from the table, null included, gives null.
     */
    public ReportConfigOptionValue findOptionValue(BreedOption breedOption, String id) {
        final String breedName = catBreeds.get(id);

        if (breedName != null) {
            return new ReportConfigOptionValue(id, breedName);
        } else {
            return null;
        }
    }

    private ServerSideSelect2OptionTransport toTransport(String db_id, String db_breed_name) {
        return new ServerSideSelect2OptionTransport(db_id, db_breed_name, null, false);
    }

    /**
     * The context must be a BreedOption at runtime, otherwise the cast throws ClassCastException
     * before any lookup is made.
     */
    public ReportConfigOptionValue validateOption(OptionContext optionContext, String idString) {
        return findOptionValue((BreedOption) optionContext, idString);
    }

    /**
     * Orders map entries by label alone. compare casts its raw Object arguments, so anything other
     * than a Map.Entry throws ClassCastException.
     */
    class EntryValueComparator implements Comparator {
        private EntryValueComparator() {}

        public int compareValues(Map.Entry<String,String> entry1, Map.Entry<String,String> entry2) {
            return entry1.getValue().compareTo(entry2.getValue());
        }

        public int compare(Object o1, Object o2) {
            return compareValues((Map.Entry<String,String>) o1, (Map.Entry<String,String>) o2);
        }
    }
}
