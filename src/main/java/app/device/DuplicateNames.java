package app.device;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ink.Notebook;
import app.ink.NotebookList;
import app.storage.DataPersistence;

public final class DuplicateNames {

    /**
     * Matches a space followed by trailing digits, as in "Notes 12".
     */
    public static final Pattern NUMBER_SUFFIX_PATTERN = Pattern.compile(" ([0-9]+)$", Pattern.CASE_INSENSITIVE);

    /**
     * This method helps to resolve unique names in notebook list.
     *
     * @param possibleName possible notebook name
     * @param originalName original name of notebook
     * @param newName newName of notebook
     * @param nameToIdMap HashMap contains current notebook names
     *
     * @return new name of notebook and id of notebook with the same name
     */
    @NonNull
    public static Pair<String, Long> resolveUniqueName(@NonNull String possibleName,
                                                       @NonNull String originalName,
                                                       @NonNull String newName,
                                                       @NonNull HashMap<CaseInsensitiveKey, Long> nameToIdMap) {
        // Precondition: possibleName equals originalName ignoring case, or is originalName, one
        // character, then digits. For example, "Notes 3" with "Notes" starts the index at 3. Any
        // other input makes parseLong or substring throw.
        String nameToModify = possibleName;
        long iterationIndex = 0;
        if (!nameToModify.equalsIgnoreCase(originalName)) {
            iterationIndex = Long.parseLong(nameToModify.substring(originalName.length() + 1));
        }
        long duplicateId = -1L;
        CaseInsensitiveKey originalKey = new CaseInsensitiveKey(nameToModify);
        CaseInsensitiveKey backupKey = new CaseInsensitiveKey(normalizeName(nameToModify));
        // A candidate equal to newName, ignoring case, is accepted even if the map contains it.
        while ((nameToIdMap.containsKey(originalKey) || nameToIdMap.containsKey(backupKey)) && !nameToModify.equalsIgnoreCase(newName)) {
            if (duplicateId == -1L) {
                // Only the id of the first conflict is recorded. It stays -1 if the first
                // candidate is free.
                duplicateId = nameToIdMap.get(originalKey) != null ? nameToIdMap.get(originalKey) : nameToIdMap.get(backupKey);
            }
            Long removedId = nameToIdMap.remove(nameToModify);
            if (removedId == null) {
                nameToIdMap.remove(normalizeName(nameToModify));
            }
            // The counter only grows, so "Notes 3" is followed by "Notes 4". The number is
            // formatted in the default locale.
            String newPossibleName = String.format(Locale.getDefault(), "%s %d", originalName, ++iterationIndex);
            nameToModify = newPossibleName;
            originalKey = new CaseInsensitiveKey(nameToModify);
            backupKey = new CaseInsensitiveKey(normalizeName(newPossibleName));
        }

        // The caller's map is emptied, so it cannot be reused after this call.
        nameToIdMap.clear();

        return new Pair<>(nameToModify, duplicateId);
    }

    /**
     * This method collects all names in notebook that contain string and put it in HashMap with id of notebook and
     * name of notebook.
     *
     * @param notebookList NotebookList with all notebooks
     * @param string given string to compare
     *
     * @return HashMap with names of notebooks
     */
    @NonNull
    public static HashMap<CaseInsensitiveKey, Long> collectNamesContaining(@NonNull NotebookList notebookList, @NonNull String string) {
        HashMap<CaseInsensitiveKey, Long> nameToIdMap = new HashMap<>();
        for (Notebook item : notebookList.notebooks) {
            String name = normalizeName(item.title);
            // This is a substring test on lowercased names, so "my notes" is also collected for
            // "notes". Extra entries only widen the conflict check.
            if (name.contains(string)) {
                nameToIdMap.put(new CaseInsensitiveKey(name), item.id);
            }
        }
        return nameToIdMap;
    }

    /**
     * Normalize name/string to lower case with line breaks replaced by spaces.
     *
     * @return name/string in lower case with line breaks replaced by spaces
     */
    public static String normalizeName(@NonNull String value) {
        // Each CR and each LF becomes one space, so "\r\n" turns into two spaces. Lowercasing uses
        // the default locale.
        return value.toLowerCase().replaceAll("(\\r|\\n)", " ");
    }

    /**
     * Strip number suffix from name/string.
     *
     * @return name/string with removed number suffix
     */
    public static String stripNumberSuffix(@NonNull String value) {
        String modifiedName = value;
        Matcher matcher = NUMBER_SUFFIX_PATTERN.matcher(value);
        if (matcher.find()) {
            // The "- 1" also drops the space before the digits. Only the last number is removed:
            // "Notes 1 2" becomes "Notes 1".
            modifiedName = value.substring(0, matcher.start(1) - 1);
        }
        return modifiedName;
    }

    /**
     * Makes unique name from notebook names in metadata.
     * <p>
     *
     * @param dataPersistence DataPersistence with saved metadata
     * @param newName new name of notebook
     * @param originalName original name of notebook to compare
     *
     * @return unique name of notebook
     */
    @NonNull
    public static String makeUniqueNameFromMetadata(@NonNull DataPersistence dataPersistence, @NonNull String newName, @NonNull String originalName) {
        String strippedName = stripNumberSuffix(newName);
        String name = normalizeName(strippedName);
        Map<String, Long> notebooks = dataPersistence.getTagMap();
        if (notebooks.isEmpty()) {
            // With no stored tags, any name is accepted unchanged.
            return newName;
        }
        HashMap<CaseInsensitiveKey, Long> nameToIdMap = new HashMap<>();
        for (String item : notebooks.keySet()) {
            String normalizedName = normalizeName(item);
            if (normalizedName.contains(name)) {
                nameToIdMap.put(new CaseInsensitiveKey(normalizedName), notebooks.get(item));
            }
        }
        // The stripped name is the base for numbering, and originalName is the one name allowed to
        // stay as it is.
        Pair<String, Long> pair = resolveUniqueName(newName, strippedName, originalName, nameToIdMap);
        return pair.first;
    }

    /**
     * Makes unique name from notebooks in notebook list.
     * <p>
     *
     * @param notebookList NotebookList with all notebooks
     * @param newName new name of notebook
     * @param originalName original name of notebook to compare
     *
     * @return unique name of notebook
     */
    @NonNull
    public static String makeUniqueName(@NonNull NotebookList notebookList, @NonNull String newName, @Nullable String originalName) {
        String strippedName = stripNumberSuffix(newName);
        String name = normalizeName(strippedName);
        HashMap<CaseInsensitiveKey, Long> nameToIdMap = collectNamesContaining(notebookList, name);
        // If no existing name contains the base, the requested name is used as given.
        if (nameToIdMap.isEmpty()) {
            return newName;
        }
        Pair<String, Long> result = resolveUniqueName(newName, strippedName, originalName, nameToIdMap);
        return result.first;
    }

}
