; Default bindings, loaded at start through the JAD's startup property.
; (bind-key mode game-action key-code action): a key code of 0 matches the game action alone,
; and a binding of the key code wins. Game actions: 1 up, 6 down, 2 left, 5 right, 8 fire.
; Modes: 1 grid, 2 number entry, 4 cell content in the header.

; arrows move the cursor
(bind-key 1 1 0 (move 0 -1))
(bind-key 1 6 0 (move 0 1))
(bind-key 1 2 0 (move -1 0))
(bind-key 1 5 0 (move 1 0))
(bind-key 4 1 0 (move 0 -1))
(bind-key 4 6 0 (move 0 1))
(bind-key 4 2 0 (move -1 0))
(bind-key 4 5 0 (move 1 0))

; FIRE edits the cell
(bind-key 1 8 0 (dialog (cell-name) (set-cell (input 0 "" (cell-text)))))
(bind-key 4 8 0 (dialog (cell-name) (set-cell (input 0 "" (cell-text)))))

; * shows the cell's content in the header, and back
(bind-key 1 0 42 (set-mode 4))
(bind-key 4 0 42 (set-mode 1))

; digit keys start and extend number entry; there * adds the point and FIRE stores the number
(bind-key 1 0 48 (digit "0"))
(bind-key 1 0 49 (digit "1"))
(bind-key 1 0 50 (digit "2"))
(bind-key 1 0 51 (digit "3"))
(bind-key 1 0 52 (digit "4"))
(bind-key 1 0 53 (digit "5"))
(bind-key 1 0 54 (digit "6"))
(bind-key 1 0 55 (digit "7"))
(bind-key 1 0 56 (digit "8"))
(bind-key 1 0 57 (digit "9"))
(bind-key 2 0 48 (digit "0"))
(bind-key 2 0 49 (digit "1"))
(bind-key 2 0 50 (digit "2"))
(bind-key 2 0 51 (digit "3"))
(bind-key 2 0 52 (digit "4"))
(bind-key 2 0 53 (digit "5"))
(bind-key 2 0 54 (digit "6"))
(bind-key 2 0 55 (digit "7"))
(bind-key 2 0 56 (digit "8"))
(bind-key 2 0 57 (digit "9"))
(bind-key 2 0 42 (digit "."))
(bind-key 2 8 0 '((set-cell (number-input)) (set-mode 1)))

; after the prefix key #
(bind-keys '(49) (dialog "Save" (save (input 0 "Name" (title))))) ; save
(bind-keys '(50) (dialog "Open" (open (input 100 "Sheet" (sheets))))) ; open
(bind-keys '(51) (dialog "Delete" (delete (input 100 "Sheet" (sheets))))) ; delete
(bind-keys '(52) (shift 1 0)) ; insert row
(bind-keys '(53) (shift -1 0)) ; delete row
(bind-keys '(54) (shift 0 1)) ; insert column
(bind-keys '(55) (shift 0 -1)) ; delete column
(bind-keys '(56) (mark)) ; mark
(bind-keys '(57) (copy)) ; copy
(bind-keys '(42 49) (dialog "Width" (width (input 1 "Characters" 6)))) ; width
(bind-keys '(42 50) (dialog "Height" (height (input 1 "Lines" 1)))) ; height
(bind-keys '(42 51) (dialog "Format: 0 date, 4 time, 8 both" (set-flags (input 1 "Format" 0)))) ; format
(bind-keys '(48) (show-log)) ; log
(bind-keys '(42 48) (exit)) ; exit

; soft-key commands (label type priority action): type 1 screen, 7 exit
(bind-command "Edit" 1 1 (dialog (cell-name) (set-cell (input 0 "" (cell-text)))))
(bind-command "Save" 1 2 (dialog "Save" (save (input 0 "Name" (title)))))
(bind-command "Open" 1 3 (dialog "Open" (open (input 100 "Sheet" (sheets)))))
(bind-command "Delete" 1 4 (dialog "Delete" (delete (input 100 "Sheet" (sheets)))))
(bind-command "Insert row" 1 5 (shift 1 0))
(bind-command "Delete row" 1 6 (shift -1 0))
(bind-command "Insert column" 1 7 (shift 0 1))
(bind-command "Delete column" 1 8 (shift 0 -1))
(bind-command "Mark" 1 9 (mark))
(bind-command "Copy" 1 10 (copy))
(bind-command "Width" 1 11 (dialog "Width" (width (input 1 "Characters" 6))))
(bind-command "Height" 1 12 (dialog "Height" (height (input 1 "Lines" 1))))
(bind-command "Format" 1 13 (dialog "Format: 0 date, 4 time, 8 both" (set-flags (input 1 "Format" 0))))
(bind-command "Log" 1 14 (show-log))
(bind-command "Exit" 7 15 (exit))

; largest file that read takes and write gives, in kilobytes
(buffer-size 15)
