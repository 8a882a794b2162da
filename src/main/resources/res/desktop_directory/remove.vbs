' Removes the package manager's own entries (Windows), run when the whole SDK is removed:
'   - the built-in scripts folder of this SDK, %APPDATA%\.package-manager\builtin-scripts\<hash>
'     (the folder holding %MAKESHORTCUT_PATH%);
'   - the manager's shortcut "package-manager" (see makeshortcut.vbs).
' No arguments; reads MAKESHORTCUT_PATH from the environment.
Option Explicit
Dim shell, fso, path, dir
Set shell = CreateObject("WScript.Shell")
Set fso = CreateObject("Scripting.FileSystemObject")
path = shell.SpecialFolders("Programs") & "\package-manager.lnk"
If fso.FileExists(path) Then fso.DeleteFile path, True
dir = fso.GetParentFolderName(shell.Environment("PROCESS")("MAKESHORTCUT_PATH"))
If InStr(1, dir, "\.package-manager\builtin-scripts\", vbTextCompare) > 0 Then
	If fso.FolderExists(dir) Then fso.DeleteFolder dir, True
End If
