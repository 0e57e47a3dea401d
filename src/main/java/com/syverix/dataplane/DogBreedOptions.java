/*
 * Offers dog breed choices, each labelled with its group, to a paged Select2 search. A fixed
 * static table maps ids to labels, and each instance copies its entries into a list ordered by
 * label once, in the constructor. provideMatchingOptions filters that list with the shared
 * word-start matcher and leaves the slicing to the inherited paginate. findOptionValue and
 * validateOption resolve a stored id straight from the table.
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

public class DogBreedOptions extends OptionProvider {
    /**
     * Ids are strings such as "d12", not bare numbers, and must match exactly. Searches run
     * against the whole label, group text included, so a search for "herding" finds every entry
     * ending in "Herding (7)", because that word starts at a word boundary.
     */
    private static final Map<String,String> dogBreeds = new HashMap<String,String>() {{
        put("d1", "Affenpinscher, Toys (5)");
        put("d2", "Afghan Hound, Hounds (2)");
        put("d3", "Airedale Terrier, Terriers (4)");
        put("d4", "Akita Inu, Working (3)");
        put("d5", "Alaskan Malamute, Working (3)");
        put("d6", "American Cocker Spaniel, Sporting (1)");
        put("d7", "American Eskimo Dog (Miniature), Non-Sporting (6)");
        put("d8", "American Eskimo Dog (Standard), Non-Sporting (6)");
        put("d9", "American Eskimo Dog (Toy), Toys (5)");
        put("d10", "American Foxhound, Hounds (2)");
        put("d11", "American Staffordshire Terrier, Terriers (4)");
        put("d12", "American Water Spaniel, Sporting (1)");
        put("d13", "Australian Cattle Dog, Herding (7)");
        put("d14", "Australian Kelpie, Herding (7)");
        put("d15", "Australian Shepherd, Herding (7)");
        put("d16", "Australian Stumpy Tail Cattle Dog, Herding (7)");
        put("d17", "Australian Terrier, Terriers (4)");
        put("d18", "Borzoi");
        put("d19", "Barbet, Sporting (1)");
        put("d20", "Basenji, Hounds (2)");
        put("d21", "Basset Hound, Hounds (2)");
        put("d22", "Beagle, Hounds (2)");
        put("d23", "Bearded Collie, Herding (7)");
        put("d24", "Bedlington Terrier, Terriers (4)");
        put("d25", "Belgian Shepherd Dog, Herding (7)");
        put("d26", "Berger Picard, Herding (7)");
        put("d27", "Bernese Mountain Dog, Working (3)");
        put("d28", "Bichon Frisé, Non-Sporting (6)");
        put("d29", "Black and Tan Coonhound, Hounds (2)");
        put("d30", "Black Russian Terrier, Working (3)");
        put("d31", "Bloodhound, Hounds (2)");
        put("d32", "Blue Picardy Spaniel, Sporting (1)");
        put("d33", "Border Collie, Herding (7)");
        put("d34", "Border Terrier, Terriers (4)");
        put("d35", "Borzoi, Hounds (2)");
        put("d36", "Boston Terrier, Non-Sporting (6)");
        put("d37", "Bouvier des Flandres, Herding (7)");
        put("d38", "Boxer, Working (3)");
        put("d39", "Braque Français, Sporting (1)");
        put("d40", "Briard, Herding (7)");
        put("d41", "Brittany Spaniel, Sporting (1)");
        put("d42", "Brussels Griffon, Toys (5)");
        put("d43", "Bull Terrier, Terriers (4)");
        put("d44", "Bull Terrier (Miniature), Terriers (4)");
        put("d45", "Bulldog, Non-Sporting (6)");
        put("d46", "Bullmastiff, Working (3)");
        put("d47", "Canadian Eskimo Dog");
        put("d48", "Cairn Terrier, Terriers (4)");
        put("d49", "Canaan Dog, Working (3)");
        put("d50", "Canadian Eskimo Dog, Working (3)");
        put("d51", "Cane Corso, Working (3)");
        put("d52", "Cavalier King Charles Spaniel, Toys (5)");
        put("d53", "Cesky Terrier, Terriers (4)");
        put("d54", "Chesapeake Bay Retriever, Sporting (1)");
        put("d55", "Chihuahua (Long Coat), Toys (5)");
        put("d56", "Chihuahua (Short Coat), Toys (5)");
        put("d57", "Chinese Crested Dog, Toys (5)");
        put("d58", "Chow Chow, Non-Sporting (6)");
        put("d59", "Clumber Spaniel, Sporting (1)");
        put("d60", "Collie (Smooth), Herding (7)");
        put("d61", "Collie (Rough), Herding (7)");
        put("d62", "Coton de Tulear, Toys (5)");
        put("d63", "Curly-Coated Retriever, Sporting (1)");
        put("d64", "Dutch Shepherd Dog");
        put("d65", "Dachshund, Hounds (2)");
        put("d66", "Dalmatian, Non-Sporting (6)");
        put("d67", "Dandie Dinmont Terrier, Terriers (4)");
        put("d68", "Doberman Pinscher, Working (3)");
        put("d69", "Drever, Hounds (2)");
        put("d70", "Dutch Shepherd Dog, Herding (7)");
        put("d71", "English Cocker Spaniel, Sporting (1)");
        put("d72", "English Foxhound, Hounds (2)");
        put("d73", "English Setter, Sporting (1)");
        put("d74", "English Springer Spaniel, Sporting (1)");
        put("d75", "Entlebucher Mountain Dog, Working (3)");
        put("d76", "Eurasier, Working (3)");
        put("d77", "Fox Terrier (Smooth)");
        put("d78", "Field Spaniel, Sporting (1)");
        put("d79", "Finnish Lapphund, Herding (7)");
        put("d80", "Finnish Spitz, Hounds (2)");
        put("d81", "Flat-Coated Retriever, Sporting (1)");
        put("d82", "Smooth Fox Terrier, Terriers (4)");
        put("d83", "Wire Fox Terrier, Terriers (4)");
        put("d84", "French Bulldog, Non-Sporting (6)");
        put("d85", "French Spaniel, Sporting (1)");
    }};

    /**
     * Holds the same entries as the table, in label order; it is rebuilt per instance and never
     * changed after the constructor.
     */
    private List<Map.Entry<String,String>> sortedEntries = new ArrayList<Map.Entry<String,String>>();

    public DogBreedOptions() {
        sortedEntries.addAll(dogBreeds.entrySet());
        // compareTo orders by character code. A label that is a prefix of another sorts first
        // ("Borzoi" before "Borzoi, Hounds (2)"), and accented letters such as "é" sort after
        // every unaccented ASCII letter. The sort is stable, so equal labels keep their map order.
        Collections.sort(sortedEntries, new EntryValueComparator());
    }

    public I18nKey getLabelKey() {
        return new I18nKey("Dog Breed");
    }

    /**
     * Every entry is tested, not just one page's worth, because paginate derives the matched total
     * and moreAvailable from the full list size. Matching strips diacritics on both sides, so
     * "frise" finds "Bichon Frisé, Non-Sporting (6)".
     */
    public MatchingOptions provideMatchingOptions(SearchContext searchContext) {
        MatchingOptions matchingOptions = new MatchingOptions();

        for (Map.Entry<String,String> entry : sortedEntries)
        {
            if (matchesSearchTerm(entry.getValue(), searchContext.getPattern())) {
                matchingOptions.addOption(toTransport(entry.getKey(), entry.getValue()));
            }
        }

        // Trims the list to the page window. It also records consumed plus this provider's match
        // count as the context's matched total, which the caller copies into consumed before the
        // next provider runs.
        paginate(matchingOptions, searchContext);
        return matchingOptions;
    }

    /**
     * Looks the id up in the table only; the result does not depend on breedOption, and an unknown
     * or null id gives null.
     */
    public ReportConfigOptionValue findOptionValue(BreedOption breedOption, String id) {
        final String breedName = dogBreeds.get(id);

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
     * Throws ClassCastException when the context is not a BreedOption; otherwise it behaves
     * exactly like findOptionValue.
     */
    public ReportConfigOptionValue validateOption(OptionContext optionContext, String idString) {
        return findOptionValue((BreedOption) optionContext, idString);
    }

    /**
     * Orders entries by label alone. compare casts its raw Object arguments to Map.Entry, so
     * passing anything else throws ClassCastException.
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
