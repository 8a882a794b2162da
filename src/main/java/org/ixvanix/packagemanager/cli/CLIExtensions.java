/*
 * Implements the command-line handling for extension repositories ("extra" servers): listing,
 * showing, adding, modifying, activating, deactivating and removing them. doRunExtra picks one
 * action from the parsed CLIOptions, calls initializeExtraCommand to set up configuration, proxy
 * and managers, and then delegates to a do* method. Each action reads and mutates the same
 * in-memory list from the ContentProvider's extension repository manager and then persists it with
 * writeToFile. Actions that change what is active call checkExtRepository, re-initialise the
 * extension manager and reload package information, then print any per-repository errors recorded
 * along the way.
 */
package org.ixvanix.packagemanager.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.ExtRepositoryManager;
import org.ixvanix.manager.core.ValidationResult;
import org.ixvanix.manager.core.model.ExtensionInformation;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.packagemanager.cli.CLIOptions.OPTIONS_BOOLEAN;
import org.ixvanix.packagemanager.cli.CLIOptions.OPTIONS_HAS_VALUE;

/**
 * User-facing indexes are 1-based positions in getCurrentExtensions(), so position p maps to list
 * element p - 1 throughout this class; validateExtraIndexOption is the shared gate that drops
 * unparsable or out-of-range indexes.
 */
public class CLIExtensions
{
    /**
     * Common prefix for most error messages printed or thrown by this class.
     */
    private static final String ERROR_HEAD = "* Error : ";

    private static final String ERROR_INVALID_INDEX = ERROR_HEAD + "Invalid index ==> ";

    private static final String ERROR_CAN_NOT_REMOVE_DEFAULT_EXTRA_SERVER = "*Error : "
            + "Can not remove default extra server : ";

    private static final String ERROR_CAN_NOT_MODIFY_DEFAULT_EXTENSION = ERROR_HEAD
            + "This modification is not allowed becaused the selection is default extra server.";

    private static final String ERROR_INVALID_OPTIONS = ERROR_HEAD + "Invalid options.";

    private static final String ERROR_PLEASE_USE_ONLY_ONE_INDEX = ERROR_HEAD + "Please, use only one index.";

    private static final String ERROR_NOTHING_TO_MODIFY = ERROR_HEAD + "Nothing to modify in your selection.";

    private static final String ERROR_INDEX_VALUE_IS_REQUIRED = ERROR_HEAD + "Index value is required.";

    /**
     * Source of the configuration, the repository, package and extension managers and the install
     * controller; every operation goes through it, so it must be set before any command runs.
     */
    private ContentProvider contentProvider = null;

    public CLIExtensions(ContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    /**
     * Options are checked in a fixed priority: list, then activate, deactivate, add, modify and
     * remove; with none of these set, the given indexes are shown in detail. Only the first
     * matching action runs, so combining flags silently ignores the later ones.
     */
    public void doRunExtra(CLIOptions options, ArrayList<String> indexList) throws Exception {
        boolean showList = options.getOptionsBoolean(OPTIONS_BOOLEAN.LIST);
        boolean showDetail = options.getOptionsBoolean(OPTIONS_BOOLEAN.DETAIL);

        boolean addExtra = options.getOptionsBoolean(OPTIONS_BOOLEAN.ADD_EXTRA);
        boolean modifyExtra = options.getOptionsBoolean(OPTIONS_BOOLEAN.MODIFY_EXTRA);

        boolean activateExtra = options.getOptionsBoolean(OPTIONS_BOOLEAN.ACTIVATE_EXTRA);
        boolean activateExtrashort = options.getOptionsBoolean(OPTIONS_BOOLEAN.ACTIVATE_EXTRA_SHORT);

        boolean deactivateExtra = options.getOptionsBoolean(OPTIONS_BOOLEAN.DEACTIVATE_EXTRA);
        boolean deactivateExtraShort = options.getOptionsBoolean(OPTIONS_BOOLEAN.DEACTIVATE_EXTRA_SHORT);
        boolean removeExtra = options.getOptionsBoolean(OPTIONS_BOOLEAN.REMOVE_EXTRA);

        // Listing needs no indexes, but initialisation must still run so the extension list is
        // loaded before it is displayed.
        if (showList) {
            initializeExtraCommand(options);
            displayExtraList(showDetail);
        } else if (activateExtra || activateExtrashort) {
            if (indexList == null || indexList.isEmpty()) {
                throw new Exception(ERROR_INDEX_VALUE_IS_REQUIRED);
            }

            initializeExtraCommand(options);

            doActivateExtra(indexList, options, true);
        } else if (deactivateExtra || deactivateExtraShort) {
            if (indexList == null || indexList.isEmpty()) {
                throw new Exception(ERROR_INDEX_VALUE_IS_REQUIRED);
            }

            initializeExtraCommand(options);

            doActivateExtra(indexList, options, false);
        } else {
            if (addExtra) {
                initializeExtraCommand(options);
                doAddOrModifyExtra(options, true, indexList);
            } else if (modifyExtra) {
                // Modify needs exactly one valid index, e.g. with three extensions ["2", "abc"]
                // becomes ["2"] and passes, while ["1", "2"] fails with "use only one index" and
                // ["7"] becomes empty and fails with "nothing to modify".
                if (indexList != null && !indexList.isEmpty()) {
                    initializeExtraCommand(options);

                    ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr()
                            .getCurrentExtensions();

                    indexList = this.validateExtraIndexOption(indexList, currentExtensions);

                    if (indexList.size() <= 0) {
                        throw new Exception(ERROR_NOTHING_TO_MODIFY);
                    } else if (indexList.size() != 1) {
                        throw new Exception(ERROR_PLEASE_USE_ONLY_ONE_INDEX);
                    }
                }

                // Repeats the size checks so that a null or empty list, which skipped the block
                // above, is still rejected before doAddOrModifyExtra reads indexList.get(0).
                if (indexList != null && indexList.size() <= 0) {
                    throw new Exception(ERROR_NOTHING_TO_MODIFY);
                } else if (indexList != null && indexList.size() != 1) {
                    throw new Exception(ERROR_PLEASE_USE_ONLY_ONE_INDEX);
                } else if (indexList == null) {
                    throw new Exception(ERROR_INDEX_VALUE_IS_REQUIRED);
                }

                doAddOrModifyExtra(options, false, indexList);
            } else if (removeExtra) {
                if (indexList == null || indexList.isEmpty()) {
                    throw new Exception(ERROR_INDEX_VALUE_IS_REQUIRED);
                }

                initializeExtraCommand(options);

                doRemoveExtra(indexList, options);
            } else {
                // Default action shows full details for each requested index; invalid entries are
                // reported by the validator and removed before display.
                if (indexList == null || indexList.isEmpty()) {
                    throw new Exception(ERROR_INDEX_VALUE_IS_REQUIRED);
                }

                initializeExtraCommand(options);

                ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr()
                        .getCurrentExtensions();

                indexList = this.validateExtraIndexOption(indexList, currentExtensions);

                if (indexList.size() <= 0) {
                    throw new Exception(ERROR_INDEX_VALUE_IS_REQUIRED);
                }

                for (String index : indexList) {
                    try {
                        // Entries are already validated, so the catch below only reports an index
                        // if parsing or lookup still fails.
                        int position = Integer.parseInt(index);

                        int orderIndex = position - 1;

                        ExtensionInformation extensionInformation = currentExtensions.get(orderIndex);

                        this.displaySingleExtra(true, position, extensionInformation);
                    } catch (Exception e) {
                        System.out.println(ERROR_INVALID_INDEX + index);
                    }
                }
            }
        }
    }

    /**
     * Order matters: configuration is initialised before proxy settings from the options are
     * applied, so the repository and extension managers initialised afterwards run with that
     * configuration; the install controller is switched into CLI mode here too.
     */
    private void initializeExtraCommand(CLIOptions options) throws UMException {
        System.out.println("Preparing...");

        contentProvider.getConfig().init();

        CLIUtil.loadProxySettings(contentProvider.getConfig(), options);

        // Any exception from repository manager initialisation is ignored, so the extension
        // command goes on even when that step fails.
        try {
            contentProvider.getRepoMgr().init();
        } catch (Exception e) {
        }

        contentProvider.getInstController().init();
        contentProvider.getInstController().setCLIMode(true);

        contentProvider.getExtRepoMgr().init(true);
        contentProvider.getPkgMgr().init(true);

        System.out.println("Validating...");
    }

    /**
     * Shared by add (isAddRepository true) and modify (false); modify expects indexList to hold
     * exactly one validated 1-based index. Long option names win over short ones, and an empty
     * long value falls back to the short form.
     */
    private void doAddOrModifyExtra(CLIOptions options, boolean isAddRepository, ArrayList<String> indexList)
            throws Exception {
        // Modify name
        String repoName = options.getOptionsValue(OPTIONS_HAS_VALUE.NAME);
        if (repoName == null || repoName.isEmpty()) {
            repoName = options.getOptionsValue(OPTIONS_HAS_VALUE.NAME_SHORT);
        }

        // Modify repository url
        String repoURL = options.getOptionsValue(OPTIONS_HAS_VALUE.REPOSITORY);
        if (repoURL == null || repoURL.isEmpty()) {
            repoURL = options.getOptionsValue(OPTIONS_HAS_VALUE.REPOSITORY_SHORT);
        }

        // Modify repository file path
        String fileRepo = options.getOptionsValue(OPTIONS_HAS_VALUE.FILE_PATH);
        if (fileRepo == null || fileRepo.isEmpty()) {
            fileRepo = options.getOptionsValue(OPTIONS_HAS_VALUE.FILE_PATH_SHORT);
        }

        // A local path is turned into a file URL: a .zip path is used as is, a directory by its
        // absolute path, and any other file by its parent directory, e.g. "/data/repo/site.xml"
        // yields the file URL of "/data/repo".
        if (fileRepo != null) {
            if (fileRepo.endsWith(".zip")) {
                fileRepo = NetworkUtil.getFileURL(fileRepo);
            } else {
                File repoFile = new File(fileRepo);
                if (repoFile.isDirectory()) {
                    fileRepo = NetworkUtil.getFileURL(repoFile.getAbsolutePath());
                } else {
                    fileRepo = NetworkUtil.getFileURL(repoFile.getParent());
                }
            }
        }

        // The repository URL option takes precedence; the file path is only used when no URL was
        // given.
        if (repoURL == null || repoURL.isEmpty()) {
            repoURL = fileRepo;
        }

        String repoId = null;

        int index = -1;
        ExtensionInformation modifyTargetExtension = null;

        if (!isAddRepository) {
            // modify mode
            String indexArg = indexList.get(0);
            // Indexes are 1-based on the command line, e.g. "3" selects currentExtensions.get(2).
            // The caller has already reduced indexList to one valid index.
            index = Integer.parseInt(indexArg) - 1;

            ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr()
                    .getCurrentExtensions();

            modifyTargetExtension = currentExtensions.get(index);

            if (modifyTargetExtension == null) {
                throw new Exception("Item not exists.");
            }

            repoId = modifyTargetExtension.getId();

            // Default extensions can be neither modified nor removed by this command.
            if (modifyTargetExtension.isDefaultExtension()) {
                throw new Exception(ERROR_CAN_NOT_MODIFY_DEFAULT_EXTENSION);
            }

            // Modify needs at least one of name or URL with a non-empty value; a missing or empty
            // field then keeps the current value of the target extension.
            if (repoURL == null && repoName == null) {
                throw new Exception(ERROR_INVALID_OPTIONS);
            } else {
                if (repoURL != null && repoName != null && repoURL.isEmpty() && repoName.isEmpty()) {
                    throw new Exception(ERROR_INVALID_OPTIONS);
                }
            }

            if (repoURL == null || repoURL.isEmpty()) {
                repoURL = modifyTargetExtension.getRepository();
            }

            if (repoName == null || repoName.isEmpty()) {
                repoName = modifyTargetExtension.getName();
            }
        }

        System.out.println("Extension name : " + repoName);
        System.out.println("Extension url  : " + repoURL);
        // Both values are printed before validation so the user sees what was rejected.
        if ((repoName == null) || repoName.isEmpty()) {
            throw new Exception(ErrorController.ErrorCode.REPOSITORY_NAME_IS_EMPTY.getErrorMessage());
        }

        if ((repoURL == null) || repoURL.isEmpty()) {
            throw new Exception(ErrorController.ErrorCode.REPOSITORY_URL_IS_EMPTY.getErrorMessage());
        }

        // Normalisation can produce an empty or null result, so the URL is checked again
        // afterwards.
        repoURL = NetworkUtil.normalizeURL(repoURL);

        if (repoURL == null || repoURL.isEmpty()) {
            throw new Exception(ErrorController.ErrorCode.REPOSITORY_URL_IS_EMPTY.getErrorMessage());
        }

        // On add, a name matching exactly, or a URL that NetworkUtil.isSameURL considers equal, to
        // any existing entry is rejected; modify skips this check.
        if (isAddRepository) {
            for (ExtensionInformation extInfo : contentProvider.getExtRepoMgr().getCurrentExtensions()) {
                if (extInfo.getName().equals(repoName)) {
                    throw new Exception(ErrorController.ErrorCode.DUPLICATED_EXTENSION_REPOSITORY_NAME
                            .getErrorMessage());
                }

                if (NetworkUtil.isSameURL(extInfo.getRepository(), repoURL)) {
                    throw new Exception(ErrorController.ErrorCode.DUPLICATED_EXTENSION_REPOSITORY.getErrorMessage());
                }
            }
        }

        String targetURL = repoURL;

        if (isAddRepository) {
            // New entries get a random UUID as id; in modify mode the id of the existing entry is
            // kept and passed to validation.
            repoId = UUID.randomUUID().toString();
        }

        // When validation reports a cache path, the entry is stored as a file URL of that cache
        // (with its last-modified date) rather than the given URL; otherwise the URL itself is
        // stored.
        ValidationResult result = contentProvider.getExtRepoMgr().validateRepository(targetURL, repoId);
        ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr().getCurrentExtensions();
        if (isAddRepository) {
            if (result.getCachePath() == null) {
                currentExtensions.add(ExtRepositoryManager.createNewRepository(repoId, repoName, repoURL, true, null));
            } else {
                currentExtensions.add(ExtRepositoryManager.createNewRepository(repoId, repoName,
                        NetworkUtil.getFileURL(result.getCachePath()), true, result.getLastModifiedDate()));
            }

            contentProvider.getExtRepoMgr().updateRepositories(currentExtensions);
            contentProvider.getExtRepoMgr().writeToFile();
        } else {
            // The target is the same object held in the manager's list, so setting its fields
            // changes the list that writeToFile then persists.
            modifyTargetExtension.setName(repoName);

            if (result.getCachePath() == null) {
                modifyTargetExtension.setRepository(repoURL);
                modifyTargetExtension.setRepotype("server");
            } else {
                modifyTargetExtension.setRepository(NetworkUtil.getFileURL(result.getCachePath()));
                modifyTargetExtension.setRepotype("file");

                if (result.getLastModifiedDate() != null) {
                    modifyTargetExtension.setLastModifiedDate(result.getLastModifiedDate());
                }
            }

            contentProvider.getExtRepoMgr().writeToFile();
        }

        // Rebuilds extension packages for active repositories, which may deactivate the new or
        // changed one and record its error, before the manager is re-initialised and package
        // information reloaded.
        this.checkExtRepository();
        
        contentProvider.getExtRepoMgr().init(true);
        String repositoryURL = contentProvider.getConfig().getDistributionURL();
        contentProvider.getPkgMgr().reloadPackageInfo(repositoryURL, true);

        System.out.println("");

        // if there is error...
        for (ExtensionInformation repo : contentProvider.getExtRepoMgr().getCurrentExtensions()) {
            if (repo.getError() != null) {
                UMException e = (UMException) repo.getError();

                System.out.println("There is an error for auto activating.");
                System.out.println("################################################################################");
                String errorMessage = ERROR_HEAD + e.getMessage() + e.getAdditionalMessage();
                errorMessage = errorMessage.replace("Please check your extension server.", "");
                System.out.println(errorMessage);
                System.out.println("################################################################################");
                System.out.println("\n");
            }
        }

        System.out.println("Result");
        // The new entry is assumed to be last in the list, so it is shown with index equal to the
        // list size; in modify mode the stored 0-based index is shown as index + 1.
        if (isAddRepository) {
            ArrayList<ExtensionInformation> newExtensionList = contentProvider.getExtRepoMgr().getCurrentExtensions();
            if (newExtensionList != null && newExtensionList.size() > 0) {
                System.out.println("New extension is successfully added.");
                this.displaySingleExtra(true, newExtensionList.size(), newExtensionList.get(newExtensionList.size() - 1));
            }
        } else {
            ArrayList<ExtensionInformation> newExtensionList = contentProvider.getExtRepoMgr().getCurrentExtensions();
            if (newExtensionList != null && newExtensionList.size() > 0) {
                this.displaySingleExtra(true, (index + 1), newExtensionList.get(index));
            }

        }
    }

    /**
     * Indexes pointing at default extensions are collected and reported instead of removed;
     * duplicates are ignored via contains checks, e.g. ["2", "2"] removes the second entry once.
     */
    private void doRemoveExtra(ArrayList<String> indexList, CLIOptions options) {
        ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr().getCurrentExtensions();

        ArrayList<String> validIndexes = this.validateExtraIndexOption(indexList, currentExtensions);

        ArrayList<ExtensionInformation> removeExtensions = new ArrayList<ExtensionInformation>();
        ArrayList<ExtensionInformation> defaultExtensions = new ArrayList<ExtensionInformation>();

        if (!validIndexes.isEmpty()) {
            for (String index : validIndexes) {
                int listIndex = Integer.parseInt(index) - 1;

                ExtensionInformation extensionInformation = currentExtensions.get(listIndex);

                if (extensionInformation.isDefaultExtension()) {
                    if (!defaultExtensions.contains(extensionInformation)) {
                        defaultExtensions.add(extensionInformation);
                    }
                } else {
                    if (!removeExtensions.contains(extensionInformation)) {
                        removeExtensions.add(extensionInformation);
                        // Entries backed by a local file repository also have their cached copy
                        // removed by id before leaving the list.
                        if (contentProvider.getExtRepoMgr().isLocalFileExtRepo(extensionInformation)) {
                            contentProvider.getExtRepoMgr().removeFromCache(extensionInformation.getId());
                        }
                    }
                }
            }
        }

        if (!defaultExtensions.isEmpty()) {

            System.out.println(ERROR_CAN_NOT_REMOVE_DEFAULT_EXTRA_SERVER);

            for (ExtensionInformation extensionInformation : defaultExtensions) {
                System.out.println("** " + extensionInformation.getName());
            }

            System.out.println();
        }

        if (!removeExtensions.isEmpty()) {
            for (ExtensionInformation extensionInformation : removeExtensions) {
                System.out.println(extensionInformation.getName() + " is removed.");
                // Removal is by object, after the index loop, so positions used for the lookups
                // above stay valid while the list is still unchanged.
                currentExtensions.remove(extensionInformation);
            }
        }

        // The list is stored and written even when nothing was removed.
        contentProvider.getExtRepoMgr().updateRepositories(currentExtensions);
        contentProvider.getExtRepoMgr().writeToFile();
    }

    /**
     * Numbering starts at 1 to match the indexes accepted by the other commands.
     */
    private void displayExtraList(boolean showDetail) {
        ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr().getCurrentExtensions();

        if (!currentExtensions.isEmpty()) {
            int count = 1;

            for (ExtensionInformation extensionInformation : currentExtensions) {
                displaySingleExtra(showDetail, count, extensionInformation);
                count++;
            }
        } else {
            System.out.println("No extension server exists.");
        }
    }

    /**
     * Builds one text block per extension; detail mode adds id, vendor and description, printing
     * "none" for a null vendor or description.
     */
    private void displaySingleExtra(boolean showDetail, int count, ExtensionInformation extensionInformation) {
        final String NEW_LINE = "\n";
        String msg = "";
        msg += "Index        : " + count;
        msg += NEW_LINE;
        msg += "Name         : " + extensionInformation.getName();
        msg += NEW_LINE;
        msg += "Repository   : " + extensionInformation.getRepository();
        msg += NEW_LINE;
        if (showDetail) {
            msg += "Id           : " + extensionInformation.getId();
            msg += NEW_LINE;
            msg += "Vendor       : "
                    + (extensionInformation.getVendor() == null ? "none" : extensionInformation.getVendor());
            msg += NEW_LINE;
            msg += "Description  : "
                    + (extensionInformation.getDescription() == null ? "none" : extensionInformation.getDescription());
            msg += NEW_LINE;
        }
        msg += "Default      : " + extensionInformation.isDefaultExtension();
        msg += NEW_LINE;
        msg += "Activate     : " + extensionInformation.getActivate();
        msg += NEW_LINE;
        System.out.println(msg);
    }

    /**
     * Indexes are validated first; each extension whose 1-based position appears in the list gets
     * its activation status set, and the inner break stops after the first match so duplicate
     * indexes do not matter.
     */
    private void doActivateExtra(ArrayList<String> indexList, CLIOptions options, boolean doActivate)
            throws UMException {
        ArrayList<ExtensionInformation> currentExtensions = contentProvider.getExtRepoMgr().getCurrentExtensions();

        indexList = this.validateExtraIndexOption(indexList, currentExtensions);

        int count = 1;
        for (ExtensionInformation repo : currentExtensions) {
            for (String number : indexList) {
                try {
                    int position = Integer.parseInt(number);

                    if (position == count) {
                        repo.setActivateStatus(doActivate);
                        break;
                    }
                } catch (Exception e) {
                }
            }
            count++;
        }

        // Activation changes are checked against the repositories, persisted, and the package
        // information is reloaded; a repository that fails is deactivated again and its error
        // printed below.
        this.checkExtRepository();
        
        contentProvider.getExtRepoMgr().init(true);
        String repositoryURL = contentProvider.getConfig().getDistributionURL();
        contentProvider.getPkgMgr().reloadPackageInfo(repositoryURL, true);

        System.out.println("");

        // if there is error...
        for (ExtensionInformation repo : contentProvider.getExtRepoMgr().getCurrentExtensions()) {
            if (repo.getError() != null) {
                UMException e = (UMException) repo.getError();

                System.out.println("################################################################################");
                String errorMessage = ERROR_HEAD + e.getMessage() + e.getAdditionalMessage();
                errorMessage = errorMessage.replace("Please check your extension server.", "");
                System.out.println(errorMessage);
                System.out.println("################################################################################");
                System.out.println("\n");
            }
        }

        // Reports final status by position after the reload, so an activation that failed in
        // checkExtRepository shows as inactive here.
        count = 1;
        for (ExtensionInformation repo : contentProvider.getExtRepoMgr().getCurrentExtensions()) {
            for (String number : indexList) {
                try {
                    int position = Integer.parseInt(number);

                    if (position == count) {
                        System.out.println("Extension         : " + repo.getName());
                        System.out.println("Activation status : " + repo.getActivate());
                        break;
                    }
                } catch (Exception e) {
                }
            }
            count++;
        }
    }

    /**
     * Filters indexList in place and returns the same list. Entries that are not integers or
     * fall outside 1..size are removed and reported. A copy is iterated because removing while
     * looping over indexList itself would throw ConcurrentModificationException.
     */
    private ArrayList<String> validateExtraIndexOption(ArrayList<String> indexList,
            ArrayList<ExtensionInformation> currentExtensions) {
        ArrayList<String> clone = (ArrayList<String>) indexList.clone();
        ArrayList<String> notExistsInIndex = new ArrayList<String>();
        for (String index : clone) {
            try {
                int position = Integer.parseInt(index);
                if (position > currentExtensions.size() || position <= 0) {
                    notExistsInIndex.add(index);
                    indexList.remove(index);
                }
            } catch (Exception e) {
                notExistsInIndex.add(index);
                indexList.remove(index);
            }
        }

        if (notExistsInIndex.size() > 0) {
            System.out.println("\n* Invalid index : " + notExistsInIndex + "\n");
        }

        // Sorting is by string order, e.g. ["10", "2"] stays in that order, which decides the
        // order in which the default action displays entries.
        Collections.sort(indexList);

        return indexList;
    }

    /**
     * Clears the extension packages and re-adds them from each active repository; a repository
     * that throws UMException is deactivated and keeps the exception as its error for callers to
     * print. The list file is always written at the end, so status changes made here are saved.
     */
    private void checkExtRepository() {
        // init extension packages
        contentProvider.getPkgMgr().resetExtensionPackages();

        for (ExtensionInformation repo : contentProvider.getExtRepoMgr().getCurrentExtensions()) {
            if (repo.getActivateStatus()) {
                try {
                    // The previous error is cleared first, so only failures from this pass remain
                    // attached.
                    repo.setError(null);
                    contentProvider.getPkgMgr().addExtensionPackagesFromRepository(repo);
                } catch (UMException e) {
                    repo.setActivateStatus(false);
                    repo.setError(e);
                    System.out.println(e.getMessage());
                }
            }
        }

        // write down extension list file
        contentProvider.getExtRepoMgr().writeToFile();
    }
}
