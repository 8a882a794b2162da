' Deletes one shortcut written by makeshortcut.vbs (Windows).
' Usage: cscript //NoLogo removeshortcut.vbs NAME   (deletes "<Start menu>\Programs\NAME.lnk")
' Package scripts find this script in %REMOVESHORTCUT_PATH%.
Option Explicit
Dim shell, fso, path
If WScript.Arguments.Count < 1 Then
	WScript.Echo "usage: removeshortcut.vbs NAME"
	WScript.Quit 1
End If
Set shell = CreateObject("WScript.Shell")
Set fso = CreateObject("Scripting.FileSystemObject")
path = shell.SpecialFolders("Programs") & "\" & WScript.Arguments(0) & ".lnk"
If fso.FileExists(path) Then fso.DeleteFile path, True
